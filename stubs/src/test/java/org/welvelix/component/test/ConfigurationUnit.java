/*
 * Stand-in for the maker's kernel test kit, which no registry serves: one configuration file of a test.
 */
package org.welvelix.component.test;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigurationUnit {

  ContainerScope scope();

  String path();
}
