/*
 * Distinguishes the two product variants named beside each constant: cloud and standalone.
 */
package com.selroria.mylubancommon.commondata;

public enum ProductType {
    CLOUD,          // 云版
    ENTERPRISE,     // 单机版
}
