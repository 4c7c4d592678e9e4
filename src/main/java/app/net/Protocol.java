/*
 * Names the protocol versions a connection can use.
 */
package app.net;

/** The protocols a connection may speak. */
public enum Protocol {
    HTTP_1_0,
    HTTP_1_1,
    HTTP_2
}
