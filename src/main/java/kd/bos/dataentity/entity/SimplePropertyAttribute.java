package kd.bos.dataentity.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记简单类型属性
 */
@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface SimplePropertyAttribute {

    /**
     * Marks the entity's primary key.
     */
    boolean isPrimaryKey() default false;
}
