/*
 * Describes one SOAP operation of a port, deriving everything at construction from the port's
 * binding and the binding operation. This covers the SOAP version, the SOAP action, the message
 * style, and wrapped input and output messages. Each message's namespace comes from the soap:body
 * of the matching binding input or output. Operation-level SOAP extensions refine binding-level
 * ones, while the endpoint URL and security flag come from the owning port.
 */
package com.cyderex.ws.wsdl;

import com.cyderex.ws.WebServiceOperation;
import com.cyderex.ws.soap.SoapMessageStyle;
import com.cyderex.ws.soap.SoapVersion;

import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Input;
import javax.wsdl.Output;
import javax.wsdl.Port;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.extensions.soap.SOAPBody;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.extensions.soap12.SOAP12Binding;
import javax.wsdl.extensions.soap12.SOAP12Body;
import javax.wsdl.extensions.soap12.SOAP12Operation;

import org.apache.commons.lang.StringUtils;

public final class WsdlOperation implements WebServiceOperation {

  private final WsdlDefinition definition;
  private final WsdlPort port;
  private final BindingOperation bindingOperation;
  private final String soapActionUri;
  private final SoapMessageStyle messageStyle;
  private final WsdlMessage inputMessage;
  private final WsdlMessage outputMessage;
  private final SoapVersion soapVersion;

  @SuppressWarnings("unchecked")
  WsdlOperation(final WsdlDefinition definition, final WsdlPort port, final BindingOperation bindingOperation) throws WSDLException {
    this.definition = definition;
    this.port = port;
    this.bindingOperation = bindingOperation;

    // Compute the SOAP binding version
    soapVersion = computeSoapVersion(port.getPort(), bindingOperation);

    // Compute SOAP action URI
    soapActionUri = computeSoapActionUri(bindingOperation);

    // Determine the SOAP message style from the binding and the binding operation
    messageStyle = computeMessageStyle(port.getPort(), bindingOperation);

    // An operation without an input gets a null input message, and likewise for output, so callers
    // must check both for null.
    final Input in = bindingOperation.getOperation().getInput();
    if (in != null) {
      final String namespaceUri = computeInputMessageNamespaceUri(bindingOperation);
      // The message reaches the schema collection through getDescription on this operation, which
      // works because definition was assigned above.
      inputMessage = new WsdlMessage(namespaceUri, in, in.getMessage(), this);
    }
    else {
      inputMessage = null;
    }
    final Output out = bindingOperation.getOperation().getOutput();
    if (out != null) {
      final String namespaceUri = computeOutputMessageNamespaceUri(bindingOperation);
      outputMessage = new WsdlMessage(namespaceUri, out, out.getMessage(), this);
    }
    else {
      outputMessage = null;
    }
  }

  @Override
  public WsdlDefinition getDescription() {
    return definition;
  }

  @Override
  public WsdlPort getService() {
    return port;
  }

  public BindingOperation getBindingOperation() {
    return bindingOperation;
  }

  public SoapMessageStyle getBindingStyle() {
    return messageStyle;
  }

  @Override
  public String getId() {
    // Ids join the port name and operation name, e.g. port "EchoPort" and operation "echo" give
    // "EchoPort/echo"; WsdlDefinition indexes operations by this value.
    return port.getName() + "/" + getName();
  }

  @Override
  public String getUrl() {
    return port.getEndpointUrl();
  }

  @Override
  public boolean isSecure() {
    // The check is a case-sensitive prefix match on the port's endpoint URL.
    return port.getEndpointUrl().startsWith("https:");
  }

  public SoapVersion getSoapVersion() {
    return soapVersion;
  }

  public String getSoapActionUri() {
    return soapActionUri;
  }

  @Override
  public String getName() {
    return bindingOperation.getName();
  }

  public WsdlMessage getInputMessage() {
    return inputMessage;
  }

  public WsdlMessage getOutputMessage() {
    return outputMessage;
  }

  @Override
  public String toString() {
    return getId();
  }

  @SuppressWarnings("unchecked")
  private static SoapVersion computeSoapVersion(final Port port, final BindingOperation bindingOperation) throws WSDLException {
    // The port must have a binding. Binding-level extensions decide first, and the first SOAP 1.1
    // or 1.2 one found wins. Operation-level extensions are consulted only when the binding has
    // neither, and an exception is thrown if both lack one.
    for (Object ext : port.getBinding().getExtensibilityElements()) {
      if (ext instanceof SOAPBinding) {
        return SoapVersion.SOAP_11;
      }
      if (ext instanceof SOAP12Binding) {
        return SoapVersion.SOAP_12;
      }
    }
    for (Object ext : bindingOperation.getExtensibilityElements()) {
      if (ext instanceof SOAPOperation) {
        return SoapVersion.SOAP_11;
      }
      if (ext instanceof SOAP12Operation) {
        return SoapVersion.SOAP_12;
      }
    }
    throw new WSDLException("OTHER_ERROR", "Unable to determine the SOAP binding version for operation '" + port.getName() + "." + bindingOperation.getName() + "'");
  }

  @SuppressWarnings("unchecked")
  private static SoapMessageStyle computeMessageStyle(final Port port, final BindingOperation bindingOperation) throws WSDLException {
    try {
      String styleValue = null;
      // The binding's style serves as the default, and only the first SOAP binding extension
      // counts.
      for (final Object ext : port.getBinding().getExtensibilityElements()) {
        if (ext instanceof SOAPBinding) {
          styleValue = ((SOAPBinding) ext).getStyle();
          break;
        } else if (ext instanceof SOAP12Binding) {
          styleValue = ((SOAP12Binding) ext).getStyle();
          break;
        }
      }

      for (Object ext : bindingOperation.getExtensibilityElements()) {
        if (ext instanceof SOAPOperation) {
          // An operation style replaces the binding style only when non-empty, e.g. binding
          // "document" with operation style "" stays "document", while operation style "rpc" gives
          // "rpc".
          styleValue = StringUtils.defaultIfEmpty(((SOAPOperation) ext).getStyle(), styleValue);
          break;
        } else if (ext instanceof SOAP12Operation) {
          styleValue = StringUtils.defaultIfEmpty(((SOAP12Operation) ext).getStyle(), styleValue);
          break;
        }
      }

      final SoapMessageStyle style = SoapMessageStyle.get(styleValue);
      if (style != null) {
        return style;
      }
      // When SoapMessageStyle.get returns null, RPC is used; any exception raised along the way is
      // rethrown as a WSDLException.
      return SoapMessageStyle.RPC;
    }
    catch (Exception e) {
      throw new WSDLException("OTHER_ERROR", "Unable to determine the operation invocation style", e);
    }
  }

  @SuppressWarnings("unchecked")
  private static String computeSoapActionUri(BindingOperation operation) {
    // Takes the action from the first SOAP operation extension, and returns null when the binding
    // operation has none.
    for (Object ext : operation.getExtensibilityElements()) {
      if (ext instanceof SOAPOperation) {
        return ((SOAPOperation) ext).getSoapActionURI();
      }
      if (ext instanceof SOAP12Operation) {
        return ((SOAP12Operation) ext).getSoapActionURI();
      }
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  private static String computeInputMessageNamespaceUri(BindingOperation bindingOperation) {
    final BindingInput bindingInput;
    
    // Null is returned when there is no binding operation or binding input; the assignment inside
    // the condition keeps the binding input for the loop.
    if ((bindingOperation == null) || ((bindingInput = bindingOperation.getBindingInput()) == null)) {
      return null;
    }
    
    // A soap:body without a namespace yields an empty string, which tells a present body apart
    // from a missing one, for which null is returned.
    for (final Object ext : bindingInput.getExtensibilityElements()) {
      if (ext instanceof SOAPBody) {
        return StringUtils.defaultString(((SOAPBody) ext).getNamespaceURI());
      } 
      
      if (ext instanceof SOAP12Body) {
        return StringUtils.defaultString(((SOAP12Body) ext).getNamespaceURI());
      }
    }
    
    return null;
  }
  
  /**
   * Mirrors computeInputMessageNamespaceUri for the binding output: null without an output or
   * soap:body, and an empty string for a body with no namespace.
   */
  @SuppressWarnings("unchecked")
  private static String computeOutputMessageNamespaceUri(BindingOperation bindingOperation) {
    final BindingOutput bindingOutput;
    
    if ((bindingOperation == null) || ((bindingOutput = bindingOperation.getBindingOutput()) == null)) {
      return null;
    }
    
    for (final Object ext : bindingOutput.getExtensibilityElements()) {
      if (ext instanceof SOAPBody) {
        return StringUtils.defaultString(((SOAPBody) ext).getNamespaceURI());
      } 
      
      if (ext instanceof SOAP12Body) {
        return StringUtils.defaultString(((SOAP12Body) ext).getNamespaceURI());
      }
    }
    
    return null;
  }
}
