package fr.belmerix.gind.r.iomega.ia.command.agent.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * RUNTIME retention is required because ToolIntrospector reads it by reflection.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ToolDoc {
    String[] semantics() default {};   // ex: {"show the map", "display map"}
    String[] rules() default {};       // règles spécifiques au tool
}
