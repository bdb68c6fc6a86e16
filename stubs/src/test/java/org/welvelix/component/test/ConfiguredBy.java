/*
 * Stand-in for the maker's kernel test kit, which no registry serves: the configuration files that
 * build a test's container.
 */
package org.welvelix.component.test;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConfiguredBy {

  ConfigurationUnit[] value();
}
