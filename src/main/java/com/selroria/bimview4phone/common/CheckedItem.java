/*
 * A serializable entry that pairs a name with a checked flag.
 */
package com.selroria.bimview4phone.common;

import java.io.Serializable;

public class CheckedItem implements Serializable {
    public boolean checked;
    public String name;
}
