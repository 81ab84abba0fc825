/*
 * Subclass whose getItemType always reports 6, whatever type is stored.
 */
package com.selroria.libboss.events;

public class ProblemPosInfo extends ProblemMultiInfo {

  @Override
  public int getItemType() {
    return 6;
  }
}
