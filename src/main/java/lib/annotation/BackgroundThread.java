package lib.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * The method runs off the main thread.
 */
@Documented
@Target(ElementType.METHOD)
public @interface BackgroundThread {
}
