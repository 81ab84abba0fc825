/*
 * Marks a REST method with the service whose base URL it uses; runtime retention lets
 * ServerAddrMgr read it reflectively, and unannotated methods also default to LBBV.
 */
package com.selroria.lbcommon.network.UnifiedAuth;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标注Rest方法所使用的服务器名称, 默认为 LBBV
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ServerName {
    String value() default CSProtocol.SERVAL_NAME_LBBV;
}
