/*
 * Stand-in for the maker's kernel test kit, which no registry serves: a JUnit 3 test case that builds
 * a container from the test class's @ConfiguredBy units before each test.
 */
package org.welvelix.component.test;

import java.util.Arrays;

import org.welvelix.container.PortalContainer;

import junit.framework.TestCase;

public abstract class AbstractKernelTest extends TestCase {

  private PortalContainer container;

  @Override
  public void runBare() throws Throwable {
    beforeRunBare();
    super.runBare();
  }

  protected void beforeRunBare() {
    ConfiguredBy configuredBy = getClass().getAnnotation(ConfiguredBy.class);
    container = new PortalContainer(configuredBy == null ? new String[0]
                                                         : Arrays.stream(configuredBy.value())
                                                                 .map(ConfigurationUnit::path)
                                                                 .toArray(String[]::new));
  }

  protected PortalContainer getContainer() {
    return container;
  }
}
