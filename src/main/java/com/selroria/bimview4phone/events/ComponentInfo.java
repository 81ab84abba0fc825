/*
 * A serializable reference to a component by handle, floor and ppid.
 */
package com.selroria.bimview4phone.events;

import java.io.Serializable;

public class ComponentInfo implements Serializable {
    public String handle;
    public String floor;
    public Long ppid;
}
