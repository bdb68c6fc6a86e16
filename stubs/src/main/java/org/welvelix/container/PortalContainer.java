/*
 * Stand-in for the maker's kernel container, which no registry serves: it reads the
 * <component><type>class</type></component> entries of configuration files on the class path and
 * creates each class through its public no-arg constructor.
 */
package org.welvelix.container;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;

public class PortalContainer {

  private final List<Object> components = new ArrayList<>();

  public PortalContainer(String... configurationPaths) {
    for (String path : configurationPaths) {
      try (InputStream inputStream = getClass().getClassLoader().getResourceAsStream(path)) {
        if (inputStream == null) {
          throw new IllegalStateException("Configuration not found on the class path: " + path);
        }
        NodeList types = DocumentBuilderFactory.newInstance()
                                               .newDocumentBuilder()
                                               .parse(inputStream)
                                               .getElementsByTagName("type");
        for (int i = 0; i < types.getLength(); i++) {
          if ("component".equals(types.item(i).getParentNode().getNodeName())) {
            components.add(Class.forName(types.item(i).getTextContent().trim()).getConstructor().newInstance());
          }
        }
      } catch (Exception e) {
        throw new IllegalStateException("Cannot configure the container from " + path, e);
      }
    }
  }

  public Object getComponentInstanceOfType(Class<?> componentType) {
    return components.stream().filter(componentType::isInstance).findFirst().orElse(null);
  }
}
