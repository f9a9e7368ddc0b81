package kd.bos.dataentity.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import kd.sdk.annotation.SdkPublic;

/**
 * 标记复杂类型属性
 *
 */
@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@SdkPublic
public @interface ComplexPropertyAttribute {

	/**
	 * 属性名
	 * 
	 * @return 属性名
	 */
	String name() default "";

	/**
	 * 获取复杂类型属性显示名
	 * 
	 * @return 复杂类型属性显示名
	 */
	String displayName() default "";

	/**
	 * Gets the name for property used to store RefIds
	 * 
	 * @return 用于存储引用ID的属性名称
	 */
	String refIdPropertyName() default "";
}
