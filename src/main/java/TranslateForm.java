/*
 * Sends the given text to a web translation service on a background thread and shows the result in
 * this form. The selected language decides the source language, and the target is always
 * Vietnamese. The extracted text is stored in owner.translation, where OK can show it in a
 * full-screen text box; back clears it and returns to the owner's screen 5.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

final class TranslateForm extends Form
  implements Runnable, CommandListener
{
  private String text;
  private TextBox resultBox;
  private Command okCommand = new Command("OK", Command.OK, 1);
  private Command backCommand = new Command("Tr\u01a1\u0309 v\u00ea\u0300", Command.BACK, 1);
  private final MenuController owner;

  TranslateForm(MenuController owner, String text)
  {
    super("Google");
    this.owner = owner;
    this.text = text;
    addCommand(this.okCommand);
    addCommand(this.backCommand);
    setCommandListener(this);
    owner.display.setCurrent(this);
    // The constructor shows the form and then starts run on a new thread, so the request never
    // blocks the UI thread.
    new Thread(this).start();
  }

  public final void commandAction(Command command, Displayable displayable) {
    // Back is shared by the form and the result box, so either one leads here and clears the
    // stored translation.
    if (command == this.backCommand) {
      this.owner.showScreen(5);
      this.owner.translation = "";
      return;
    }
    if (command == this.okCommand) {
      // The text box holds at most 5000 characters of owner.translation.
      this.resultBox = new TextBox("", this.owner.translation, 5000, TextField.ANY);
      this.resultBox.addCommand(this.backCommand);
      this.resultBox.setCommandListener(this);
      this.owner.display.setCurrent(this.resultBox);
    }
  }
  public final void run() {
    setTitle("\u0110ang di\u0323ch ...");
    String source = this.text;
    try {
     HttpConnection connection = (HttpConnection)Connector.open(new StringBuffer().append("http://ajax.googleapis.com/ajax/services/language/translate?v=1.0&q=").append(UrlEncoder.encode(source)).append(
              this.owner.languageChoice.getSelectedIndex() == 0 ? "&langpair=en%7cvi" : this.owner.languageChoice.getSelectedIndex() == 1 ? "&langpair=zh-CN%7cvi" : "&langpair=ru%7cvi").toString());
      connection.setRequestMethod("GET");

      InputStream in = connection.openInputStream();
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();

      int read;
      while ((read = in.read()) != -1) {
        buffer.write(read);
      }
      byte[] data = buffer.toByteArray();
      String response;
      // The response is decoded as UTF-8 and parsed only when it contains translatedText.
      if ((response = new String(data, "UTF-8")).indexOf("translatedText") != -1) {
        // the translated text starts at a fixed offset of the JSON response
        int endIndex = response.indexOf("},", 36);
        // The text runs from offset 36 up to one character before the first "}," found at or after
        // that offset.
        this.owner.translation = response.substring(36, endIndex - 1);
        append(source);
        append("\n Translated as:");
      }
      // This is appended even when no translatedText was found, so whatever owner.translation
      // already held is shown.
      append(new StringBuffer().append("\n   ").append(this.owner.translation).toString());

      in.close();
      buffer.close(); } catch (Exception ex) {
      // a failed request, or an answer without the closing marker, shows its error
      append("\n   " + ex);
    }

    // The title changes after either outcome, replacing the one set while the request ran.
    setTitle("K\u00ea\u0301t qua\u0309");
  }
}
