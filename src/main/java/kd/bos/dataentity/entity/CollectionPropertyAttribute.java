package kd.bos.dataentity.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import kd.sdk.annotation.SdkPublic;

/**
 * 标记集合属性
 *
 */
@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@SdkPublic
public @interface CollectionPropertyAttribute {

	/**
	 * 属性名
	 *
	 * @return 属性名
	 */
	String name() default "";

	/**
	 * Gets the display name
	 * 
	 * @return 集合的显示名称
	 */
	String displayName() default "";

	/**
	 * Gets the collection property type of the item.
	 * 
	 * @return 集合包括的值类型(集合的任何项目共享相同的值类型)
	 */
	Class<?> collectionItemPropertyType();
}
