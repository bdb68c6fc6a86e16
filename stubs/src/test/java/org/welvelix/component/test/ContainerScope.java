/*
 * Stand-in for the maker's kernel test kit, which no registry serves: the scope of a configuration unit.
 */
package org.welvelix.component.test;

public enum ContainerScope {
  PORTAL
}
