/*
 * Marks a field with the query parameter name given by value, kept at runtime so that reflection
 * can read it.
 */
package so.qiuqiu.trace;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the query parameter under which TraceUtils.toQueryString reports a tracking field.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface UrlParamName {
	String value();
}
