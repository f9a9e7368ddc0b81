/*
 * Runtime-visible type annotation giving a data entity type its name, display name, table name,
 * database route key (default "basedata") and a flag marking it ignored by the database.
 */
package kd.bos.dataentity.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import kd.sdk.annotation.SdkPublic;

/**
 * 	数据实体类型特性
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
@SdkPublic
public @interface DataEntityTypeAttribute {

	 String name() default "";
	 
	 String displayName() default "";
	 
	 String tableName() default "";
	 
	 String dbRouteKey() default "basedata";
	 
	 boolean isDbIgnore() default false;
}
