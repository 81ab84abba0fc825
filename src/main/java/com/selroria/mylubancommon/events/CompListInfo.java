/*
 * List entry whose type tells which level it stands for, from floor through class to component
 * name.
 */
package com.selroria.mylubancommon.events;

public class CompListInfo {
    public int type; // 0_floor; 1_compClass; 2_subClass; 3->n compName
    public String floor;
    public String rawName;
    public String floorRaw;
    public int num;
    public CompListInfo() {
    }
}
