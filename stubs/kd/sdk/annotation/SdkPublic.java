/*
 * Stand-in for the platform's kd.sdk.annotation.SdkPublic annotation: a runtime marker with no elements.
 */
package kd.sdk.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.ANNOTATION_TYPE })
public @interface SdkPublic {
}
