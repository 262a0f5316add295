/*
 * Holds one button's id, image resource, label, visibility flag and pro value.
 */
package pl.mb.mybar;

public class MBButton {
	int id;
	int image;
	String tekst="Brak tekstu";
	boolean visible=true;
	int pro=1;
}
