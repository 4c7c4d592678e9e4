/*
 * Plain data holder; PopupManager.dismissWithVideo opens the video link when it is set.
 */
package app.net;

/** An item of the card-key popup; {@code video} is the link of its video, or null. */
public class ItemData {
    public String video;
}
