package cn.selvilix.streaming.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public field of a BaseInfo subclass as a table column. The column takes the field's
 * name unless name is given.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DatabaseField {

	enum DataType {
		TEXT, INTEGER
	}

	String name() default "";

	DataType type();

	boolean isNull() default true;
}
