/*
 * Holds one attachment's file path and type code: 0 add, 1 photo.
 */
package com.selroria.lbcommon.ui.pickphoto;

public class AttachItem {
	public String path;
	public int type;

}
