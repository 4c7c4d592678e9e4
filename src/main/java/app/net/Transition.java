package app.net;

/** A shared-element transition between two fragments, run by {@link FragmentTransitions}. */
public class Transition {
}
