/*
 * Shows a form for editing the selected exception handler of the current method or for adding a
 * new one, with three numeric offset fields and a catch-type text field. On OK it writes the
 * values back, or appends a new entry to the method and to its Code attribute. It then marks the
 * class as unsaved and returns to the exception list. Any parse or lookup failure is swallowed,
 * and the list is shown again with nothing saved.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

final class ExceptionHandlerForm extends Form implements CommandListener
{
  private Command okCommand;
  private Command backCommand;
  private TextField startPcField;
  private TextField endPcField;
  private TextField handlerPcField;
  private TextField catchTypeField;
  private boolean editing;
  private final ListScreen owner;

  public ExceptionHandlerForm(ListScreen owner, boolean editing)
  {
    super(owner.main.strings.get("81"));
    this.owner = owner;
    this.okCommand = new Command(this.owner.main.strings.get("27"), Command.OK, 0);
    this.backCommand = new Command(this.owner.main.strings.get("29"), Command.BACK, 0);
    this.editing = editing;
    // Editing prefills the fields from the handler at owner.selectedIndex, so that index must be
    // valid for Main.exceptionHandlers(owner.main).
    if (this.editing) {
      // The three pc fields take numbers of at most 50 characters.
      this.startPcField = new TextField("startPC", String.valueOf(Main.exceptionHandlers(owner.main)[owner.selectedIndex].startPc), 50, TextField.NUMERIC);
      this.endPcField = new TextField("endPC", String.valueOf(Main.exceptionHandlers(owner.main)[owner.selectedIndex].endPc), 50, TextField.NUMERIC);
      this.handlerPcField = new TextField("handlerPC", String.valueOf(Main.exceptionHandlers(owner.main)[owner.selectedIndex].handlerPc), 50, TextField.NUMERIC);
      // A catch type shown as "all" is uneditable, so the OK branch always finds "all" and keeps
      // the old index.
      this.catchTypeField = new TextField("catchType", owner.getString(owner.selectedIndex), 500, owner.getString(owner.selectedIndex).equals("all") ? TextField.UNEDITABLE : TextField.URL);
    } else {
      this.startPcField = new TextField("startPC", "", 50, TextField.NUMERIC);
      this.endPcField = new TextField("endPC", "", 50, TextField.NUMERIC);
      this.handlerPcField = new TextField("handlerPC", "", 50, TextField.NUMERIC);
      // New handlers default to java/lang/Exception. The URL constraint allows free text such as
      // class names.
      this.catchTypeField = new TextField("catchType", "java/lang/Exception", 500, TextField.URL);
    }
    append(startPcField);
    append(endPcField);
    append(handlerPcField);
    append(catchTypeField);
    addCommand(okCommand);
    addCommand(backCommand);
    setCommandListener(this);
  }

  public final void commandAction(Command command, Displayable displayable)
  {
    // Back returns to the list without touching any handler.
    if (command.equals(backCommand)) {
      this.owner.main.showExceptions();
      return;
    }
    if ((command.equals(okCommand)) && (this.editing)) {
      try {
        // The three numbers are parsed before the handler is touched, so a bad one leaves it
        // unchanged; the form still closes.
        int startPc = Integer.parseInt(this.startPcField.getString());
        int endPc = Integer.parseInt(this.endPcField.getString());
        int handlerPc = Integer.parseInt(this.handlerPcField.getString());
        Main.exceptionHandlers(this.owner.main)[this.owner.selectedIndex].startPc = startPc;
        Main.exceptionHandlers(this.owner.main)[this.owner.selectedIndex].endPc = endPc;
        Main.exceptionHandlers(this.owner.main)[this.owner.selectedIndex].handlerPc = handlerPc;
        // "all" (catch-any handler) keeps its existing catch type
        Main.exceptionHandlers(this.owner.main)[this.owner.selectedIndex].catchType = (this.catchTypeField.getString().equals("all") ? Main.exceptionHandlers(this.owner.main)[this.owner.selectedIndex].catchType : this.owner.main.classFile.addClass(new Utf8Key(this.catchTypeField.getString())));
        // Reached only when every parse and assignment succeeded, so a failed edit leaves saved as
        // it was.
        this.owner.main.saved = false;
      } catch (Exception ignored) {
      }
      // Runs whether the edit succeeded or threw.
      this.owner.main.showExceptions();
      return;
    }
    if ((command.equals(okCommand)) && (!this.editing)) {
      try {
        // Arguments are evaluated left to right, so all three numbers are parsed before addClass
        // runs; a bad number throws before any catch-type index is requested or any array is
        // changed. Whatever int addClass returns becomes the catch type.
        ExceptionHandler newEntry = new ExceptionHandler(Integer.parseInt(this.startPcField.getString()), Integer.parseInt(this.endPcField.getString()), Integer.parseInt(this.handlerPcField.getString()), this.owner.main.classFile.addClass(new Utf8Key(this.catchTypeField.getString())));
        MemberInfo method = this.owner.main.classFile.methods[this.owner.main.methodIndex];
        ExceptionHandler[] oldEntries = method.getExceptionHandlers();
        // The array grows by one and the new entry goes last: with 2 old entries the new array has
        // length 3 and the entry lands at index 2.
        method.exceptionHandlers = new ExceptionHandler[oldEntries.length + 1];
        System.arraycopy(oldEntries, 0, method.exceptionHandlers, 0, oldEntries.length);
        method.exceptionHandlers[oldEntries.length] = newEntry;
        ExceptionHandler[] entries = method.exceptionHandlers;
        // keep the Code attribute's exception table in sync
        for (int k = 0; k < method.attributeCount; k++) {
          if (method.attributes[k] instanceof CodeAttribute) {
            ((CodeAttribute) method.attributes[k]).setExceptionHandlers(entries, entries.length);
            break;
          }
        }
        this.owner.main.saved = false;
      } catch (Exception ignored) {
      }
      this.owner.main.showExceptions();
    }
  }
}
