/*
 * Static helpers that prepare a WSDL definition. They read it through a resource locator,
 * substitute variables into import locations, inline schema imports and SOAP endpoint addresses,
 * and load all imported and inline XML schemas into a shared collection. resolveVariables edits
 * the definition in place, so it must run before loadSchemas for the substituted locations to be
 * used there.
 */
package com.cyderex.ws.wsdl;

import com.ibm.wsdl.extensions.schema.SchemaConstants;
import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.ws.WebServiceException;
import com.cyderex.ws.resources.WsdlResourceLocator;
import com.cyderex.xsd.resources.IResourceLocator;
import com.cyderex.xsd.resources.URIs;
import com.cyderex.xsd.resources.XsdURIResolver;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.wsdl.Definition;
import javax.wsdl.Import;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap12.SOAP12Address;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrSubstitutor;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@SuppressWarnings("unchecked")
public class WsdlDocuments {

  private WsdlDocuments() {
  }

  public static Definition readDefinition(String location, IResourceLocator resourceLocator) throws WebServiceException {
    try {
      final WSDLFactory wsdlFactory = WSDLFactory.newInstance();
      final WSDLReader reader = wsdlFactory.newWSDLReader();
      // Verbose mode is switched off; any failure, from the factory or from reading, surfaces as
      // one WebServiceException naming the location.
      reader.setFeature("javax.wsdl.verbose", false);
      return reader.readWSDL(new WsdlResourceLocator(location, resourceLocator));
    }
    catch (Exception e) {
      throw new WebServiceException("Unable to read service definition at '" + location + "'", e);
    }
  }

  public static void resolveVariables(final Definition definition, final Map<String, String> variables) {
    // StrSubstitutor replaces ${name} placeholders from the map, e.g. "${base}/types.xsd" with
    // base=schemas becomes "schemas/types.xsd"; placeholders with no matching key are left as
    // written.
    final StrSubstitutor sub = new StrSubstitutor(variables);
    if (definition.getImports() != null) {
      // Imports map each namespace to a collection of Import objects, so one namespace may carry
      // several imports, and every one of them is rewritten.
      for (Iterator iterator = definition.getImports().entrySet().iterator(); iterator.hasNext();) {
        final Map.Entry entry = (Map.Entry) iterator.next();
        final Collection collection = (Collection) entry.getValue();
        for (Iterator i = collection.iterator(); i.hasNext();) {
          final Import importDef = (Import) i.next();
          importDef.setLocationURI(sub.replace(importDef.getLocationURI()));
        }
      }
    }
    if (definition.getTypes() != null && definition.getTypes().getExtensibilityElements() != null) {
      for (final Iterator iterator = definition.getTypes().getExtensibilityElements().iterator(); iterator.hasNext();) {
        ExtensibilityElement extElement = (ExtensibilityElement) iterator.next();
        if (extElement instanceof Schema) {
          final Schema schemaDef = (Schema) extElement;
          final Element schemaElement = schemaDef.getElement();

          // Only xsd:import elements of the 2001 schema namespace inside each inline schema are
          // visited, and their schemaLocation attribute is rewritten directly in the DOM.
          final NodeList imports = schemaElement.getElementsByTagNameNS(SchemaConstants.Q_ELEM_IMPORT_XSD_2001.getNamespaceURI(),
              SchemaConstants.Q_ELEM_IMPORT_XSD_2001.getLocalPart());
          for (int i = 0, size = imports.getLength(); i < size; i++) {
            final Element importElement = (Element) imports.item(i);
            importElement.setAttribute("schemaLocation", sub.replace(importElement.getAttribute("schemaLocation")));
          }
        }
      }
    }
    // getServices covers the services declared in this definition itself, and the SOAP address of
    // each of their ports is rewritten.
    if (definition.getServices() != null) {
      for (final Iterator iterator = definition.getServices().entrySet().iterator(); iterator.hasNext();) {
        final Map.Entry entry = (Map.Entry) iterator.next();
        final Service service = (Service) entry.getValue();
        for (final Iterator i = service.getPorts().entrySet().iterator(); i.hasNext();) {
          final Map.Entry portEntry = (Map.Entry) i.next();
          resolveVariables((Port) portEntry.getValue(), sub);
        }
      }
    }
  }

  /**
   * Rewrites the location of each SOAP 1.1 or SOAP 1.2 address on the port; other extensibility
   * elements are left unchanged.
   */
  private static void resolveVariables(final Port port, final StrSubstitutor sub) {
    for (final Iterator i = port.getExtensibilityElements().iterator(); i.hasNext();) {
      final Object obj = i.next();
      if (obj instanceof SOAPAddress) {
        ((SOAPAddress) obj).setLocationURI(sub.replace(((SOAPAddress) obj).getLocationURI()));
      }
      else if (obj instanceof SOAP12Address) {
        ((SOAP12Address) obj).setLocationURI(sub.replace(((SOAP12Address) obj).getLocationURI()));
      }
    }
  }

  public static void loadSchemas(final Definition definition, final XmlSchemaCollection schemas) throws WebServiceException {
    try {
      // Base directory of the WSDL document: a trailing slash is dropped, then the last slash and
      // everything after it, so "defs/svc.wsdl" gives "defs".
      final String baseUri = StringUtils.substringBeforeLast(StringUtils.removeEnd(definition.getDocumentBaseURI(), "/"), "/");
      IResourceLocator resourceLocator = null;
      // A resource locator is only available when the collection's resolver is an XsdURIResolver;
      // otherwise it stays null and streams are opened through URIs alone.
      if(schemas.getSchemaResolver() instanceof XsdURIResolver) {
        resourceLocator = ((XsdURIResolver)schemas.getSchemaResolver()).getSchemaResolver();
      }
      final Set<URI> loadedUris = new HashSet<URI>();
      for (final Iterator iterator = definition.getImports().entrySet().iterator(); iterator.hasNext();) {
        final Map.Entry entry = (Map.Entry) iterator.next();
        final Collection imports = (Collection) entry.getValue();
        for (final Iterator i = imports.iterator(); i.hasNext();) {
          final Import importDef = (Import) i.next();
          String location = importDef.getLocationURI();
          if (StringUtils.isBlank(location)) {
            continue;
          }
          // A location with no scheme separator and no leading slash is treated as relative and
          // joined to the base, e.g. "types.xsd" becomes "defs/types.xsd".
          if (location.indexOf("://") == -1 && !location.startsWith("/")) {
            location = baseUri + "/" + location;
          }

          // Normalizing removes dot segments, so "defs/x/../types.xsd" and "defs/types.xsd" count
          // as the same schema and it is read once.
          final URI uri = new URI(location).normalize();
          if (loadedUris.contains(uri)) {
            continue;
          }
          loadedUris.add(uri);

          InputStream inputStream = null;
          try {
            inputStream = getInputStream(uri, resourceLocator);
            final StreamSource streamSource = new StreamSource();
            streamSource.setSystemId(uri.toString());
            streamSource.setInputStream(inputStream);
            schemas.read(streamSource, null);
            // After each read, the source URI of every schema now in the collection is recorded. A
            // schema already pulled in while reading an earlier one is then not read again when a
            // later import names it.
            for (XmlSchema xmlSchema : schemas.getXmlSchemas()) {
              if (xmlSchema.getSourceURI() != null) {
                loadedUris.add(new URI(xmlSchema.getSourceURI()).normalize());
              }
            }
          }
          catch (Exception e) {
            // A failure names the schema's URI; the outer catch then wraps it once more.
            throw new WebServiceException("Unable to read XML schema located at '" + uri + "'", e);
          }
          finally {
            // The stream is closed whether or not reading succeeds, and closeQuietly accepts the
            // null left when opening failed.
            IOUtils.closeQuietly(inputStream);
          }
        }
      }

      // Inline schemas from the types section are read after all imported ones, each with its own
      // normalized document base URI for resolving relative references.
      if (definition.getTypes() != null) {
        for (final Object ext : definition.getTypes().getExtensibilityElements()) {
          if (ext instanceof Schema) {
            final Schema schema = (Schema) ext;
            schemas.read(schema.getElement(), URIs.normalize(schema.getDocumentBaseURI()));
          }
        }
      }
    }
    catch (Exception e) {
      throw new WebServiceException("Unable to load XML schemas", e);
    }
  }

  private static InputStream getInputStream(URI uri, IResourceLocator resourceLocator) throws URISyntaxException, Exception {
    // A scheme-less URI is first offered to the resource locator. If there is no locator, the
    // locator returns null, or the URI has a scheme, URIs.getInputStream opens it instead.
    if (StringUtils.isBlank(uri.getScheme()) && resourceLocator != null) {
      InputStream inputStream = resourceLocator.getResourceStream(uri.toString());
      if (inputStream != null) {
        return inputStream;
      }
    }
    return URIs.getInputStream(uri, resourceLocator);
  }
}
