package f.a;

import java.lang.annotation.Documented;

/**
 * Marks a method that the app calls through a method reference.
 */
@Documented
public @interface a_2 {
}
