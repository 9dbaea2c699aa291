/*
 * Screen listing a method's exception handlers with commands to open, add, delete or go back.
 * Select and add each open an ExceptionHandlerForm on this list, with true for an existing entry
 * and false for a new one. Back returns to the main screen. Delete removes the handler at the
 * selected position from the current method of main.classFile, marks the work unsaved and calls
 * main.refresh.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

final class ListScreen extends List implements CommandListener {

    private Command selectCommand;
    private Command addItemCommand;
    private Command deleteCommand;
    private Command backCommand;
    /**
     * -1 when no row is chosen; set from the list just before each select or delete.
     */
    int selectedIndex;
    final Main main;

    public ListScreen(Main owner) {
        super(owner.strings.get("81"), List.IMPLICIT);

        this.main = owner;
        this.selectCommand = new Command(this.main.strings.get("78"), Command.OK, 0);
        this.addItemCommand = new Command(this.main.strings.get("79"), Command.SCREEN, 0);
        this.deleteCommand = new Command(this.main.strings.get("80"), Command.SCREEN, 0);
        this.backCommand = new Command(this.main.strings.get("29"), Command.BACK, 0);
        this.selectedIndex = -1;

        // Makes activating a row fire selectCommand instead of the List's default select command.
        this.setSelectCommand(this.selectCommand);
        this.addCommand(this.addItemCommand);
        this.addCommand(this.deleteCommand);
        this.addCommand(this.backCommand);
        this.setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        
        if (command.equals(this.selectCommand)) {

            // Nothing happens when the list has no selection.
            this.selectedIndex = this.getSelectedIndex();
            if (this.selectedIndex != -1) {
                this.main.display.setCurrent(new ExceptionHandlerForm(this, true));
            }

        } else if (command.equals(this.backCommand)) {

            this.main.display.setCurrent(this.main.mainScreen);
            
        } else if (command.equals(this.addItemCommand)) {
            
            this.main.display.setCurrent(new ExceptionHandlerForm(this, false));
            
        } else if (command.equals(this.deleteCommand)) {
            
            this.selectedIndex = this.getSelectedIndex();
            if (this.selectedIndex != -1) {
                
                this.main.saved = false;
                MemberInfo method = this.main.classFile.methods[this.main.methodIndex];
                ExceptionHandler[] handlers = method.getExceptionHandlers();
                // A null handler array counts as zero length.
                int length = handlers == null ? 0 : handlers.length;
                
                // Removing the only handler clears the method's handler array completely.
                if (length == 1) {
                    method.setExceptionHandlers(null, 0);
                } else if (length > 1) {
                    // Later entries shift down one slot: length 4, selected 1 copies entries 2 and
                    // 3 to slots 1 and 2, clears slot 3 and passes count 3. The array keeps its
                    // size, and the count is passed separately.
                    System.arraycopy(handlers, this.selectedIndex + 1, handlers, this.selectedIndex, length - 1 - this.selectedIndex);
                    --length;
                    handlers[length] = null;
                    method.setExceptionHandlers(handlers, length);
                }

                this.main.refresh();
            }
            
        }
    }
}
