package org.gardavan.flowx.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * <p>
 * 标签对注解。
 * </p>
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface TagPair {
    /**
     * 标签名。
     *
     * @return 标签名
     */
    String name();

    /**
     * 标签值。
     *
     * @return 标签值
     */
    String value();
}
