/*
 * Serializable record of a state key, its display name and its colour string.
 */
package com.selroria.mylubancommon.events;

import java.io.Serializable;

public class CompStateEvent implements Serializable{
    public String stateKey;
    public String stateName;
    public String stateColor;
}
