/*
 * SAX handler that turns an XML camera list into entries of the repository's displayCams list. For
 * each cam element it makes a dictionary with a name and a camURL, taking the URL from the url
 * attribute or, for availability index 18, from src; other indexes add nothing. currentCam keeps
 * the last entry made, and text collects character data between tags.
 */
package app.core;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import model.ConfigDictionary;
import util.ArrayFactory;

public final class CamsXmlHandler extends DefaultHandler {
  public ConfigDictionary currentCam;
  public final WebcamRepository repository;
  public String text;

  public CamsXmlHandler(WebcamRepository repository) {
    super();
    this.repository = repository;
  }

  @Override
  public final void characters(char[] ch, int start, int length) {
    String text = this.text;
    // Character data is appended only while text is non-null; endElement sets it back to null.
    if (text != null) {
      this.text = text.concat(String.valueOf(ch, start, length));
    }
  }

  @Override
  public final void endElement(String uri, String localName, String qName) {
    int switchField = ArrayFactory.toIndex(ResortApp.arAvailability);
    // Every key-map entry reaches the default branch, so text is cleared after each closing tag.
    switch (ConstantMap.keyMap[switchField]) {
      default:
        {
          text = null;
          break;
        }
    }
  }

  @Override
  public final void startElement(String uri, String localName, String qName, Attributes attributes) {
    int switchField = ArrayFactory.toIndex(ResortApp.arAvailability);
    WebcamRepository repository = this.repository;
    switch (switchField) {
      case 1:
      case 10:
      case 14:
      case 16:
        {
          if (localName.equals("cam")) {
            currentCam = new ConfigDictionary();
            currentCam.putString(attributes.getValue("name"), "name");
            currentCam.putString(attributes.getValue("url"), "camURL");
            repository.displayCams.add(currentCam);
          }
          break;
        }
      case 18:
        {
          if (localName.equals("cam")) {
            currentCam = new ConfigDictionary();
            currentCam.putString(attributes.getValue("name"), "name");
            currentCam.putString(attributes.getValue("src"), "camURL");
            repository.displayCams.add(currentCam);
          }
        }
    }
  }
}
