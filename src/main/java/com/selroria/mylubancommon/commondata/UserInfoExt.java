/*
 * Extends UserAccount with one more public field, loginKey, which stays null until set.
 */
package com.selroria.mylubancommon.commondata;

import com.selroria.mylubancommon.database.UserAccount;

/**
 * 当前登录用户信息，重写了登录保存的信息加loginKey字段
 */
public class UserInfoExt extends UserAccount {

    public String loginKey;

}
