/*
 * Shows a form that either edits an existing method of main.classFile or adds a new one, with an
 * eight-entry access choice plus name and descriptor fields. On save, the checked choices become
 * access flags, and the name and descriptor are added as Utf8 constants whose indices go into a
 * MemberInfo. Editing updates the method at main.methodIndex, while adding appends a new method
 * carrying Exceptions and Code attributes. Either save marks main unsaved, refreshes the main list
 * and returns to mainScreen; back returns without touching the class file.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

final class EntryForm extends Form
  implements CommandListener
{
  private ChoiceGroup accessChoice;
  private TextField nameField;
  private TextField descriptorField;
  private Command backCommand;
  private Command saveCommand;  
  private final Main main;

  /**
   * Set by the constructor, false for the editing form and true for the adding form; commandAction
   * picks its save branch from it.
   */
  private boolean addMode;
  
  // Mở chế độ sửa phương thức
  EntryForm(Main main, boolean[] selections, String name, String desc)
  {
    super(main.strings.get("84"));
    this.main = main;
    
    backCommand = new Command(main.strings.get("29"), Command.BACK, 0);
    saveCommand = new Command(main.strings.get("27"), Command.OK, 0);
    addMode = false;
    
    // Several entries can be checked at once. Their order must match the switch in getAccessFlags.
    accessChoice = new ChoiceGroup("Truy c\u00e2\u0323p", ChoiceGroup.MULTIPLE,
       new String[] { "c\u00f4\u0323ng \u0111\u00f4\u0300ng", "ca\u0301 nh\u00e2n", "ba\u0309o v\u00ea\u0323",
       "t\u0129nh", "k\u00ea\u0301t thu\u0301c", "\u0111\u00f4\u0300ng b\u00f4\u0323",
       "b\u1ea3n \u0111\u1ecba", "tr\u1eebu t\u01b0\u1ee3ng" }, null);

    // Choice i takes selections[i], so selections must not be longer than the eight choices.
    for (int i = 0; i < selections.length; i++)
      accessChoice.setSelectedIndex(i, selections[i]);

    nameField = new TextField("Tên", name, 500, TextField.ANY);
    descriptorField = new TextField("\u0110\u01b0\u01a1\u0300ng d\u00e2\u0303n", desc, 500, TextField.ANY); 
    
    this.append(accessChoice);
    this.append(nameField);
    this.append(descriptorField);

    addCommand(saveCommand);
    addCommand(backCommand);
    
    this.setCommandListener(this);
  }
  
  // Mở chế độ thêm phương thức
  EntryForm(Main main)
  {
    super(main.strings.get("68"));
    this.main = main;

    backCommand = new Command(main.strings.get("29"), Command.BACK, 0);
    saveCommand = new Command(main.strings.get("27"), Command.OK, 0);
    addMode = true;

    accessChoice = new ChoiceGroup("Truy c\u00e2\u0323p", ChoiceGroup.MULTIPLE,
                 new String[] { "c\u00f4\u0323ng \u0111\u00f4\u0300ng", "ca\u0301 nh\u00e2n", "ba\u0309o v\u00ea\u0323",
                 "t\u0129nh", "k\u00ea\u0301t thu\u0301c", "\u0111\u00f4\u0300ng b\u00f4\u0323",
                 "b\u1ea3n \u0111\u1ecba", "tr\u1eebu t\u01b0\u1ee3ng" }, null);

    for (int i = 0; i < accessChoice.size(); i++)
      accessChoice.setSelectedIndex(i, false);

    // The defaults give a method with no parameters returning void, per the JVM descriptor "()V".
    nameField = new TextField("Tên", "phương pháp của tôi", 500, TextField.ANY);
    descriptorField = new TextField("\u0110\u01b0\u01a1\u0300ng d\u00e2\u0303n", "()V", 500, TextField.ANY);
    
    this.append(accessChoice);
    this.append(nameField);
    this.append(descriptorField);

    addCommand(saveCommand);
    addCommand(backCommand);

    this.setCommandListener(this);
  }


  // Builds the class-file access flags from the selected choices
  private int getAccessFlags()
  {
    // Maps choice i to its JVM access bit; for example, checking choices 0 and 3 gives 0x1 | 0x8 =
    // 0x9.
    boolean[] selections = new boolean[accessChoice.size()];
    accessChoice.getSelectedFlags(selections);
    int accessFlags = 0;
    for (int i = 0; i < selections.length; i++)
    {
      if (selections[i])
      {
        switch (i)
        {
          case 0: accessFlags |= 0x1; break;
          case 1: accessFlags |= 0x2; break;
          case 2: accessFlags |= 0x4; break;
          case 3: accessFlags |= 0x8; break;
          case 4: accessFlags |= 0x10; break;
          case 5: accessFlags |= 0x20; break;
          case 6: accessFlags |= 0x100; break;
          case 7: accessFlags |= 0x400; break;
        }
      }
    }
    return accessFlags;
  }

  public final void commandAction(Command c, Displayable s)
  {
    if (c == saveCommand && !addMode)
    {
      ClassFile cp = main.classFile;
      int methodId = main.methodIndex;
      int accessFlags = getAccessFlags();

      Utf8Constant nameConstant = new Utf8Constant(nameField.getString());
      // Each add yields the pool index that the MemberInfo stores, so the method now points at
      // these new constants.
      int nameIndex = main.classFile.add(nameConstant);
      Utf8Constant descConstant = new Utf8Constant(descriptorField.getString());
      int descIndex = main.classFile.add(descConstant);

      MemberInfo method = cp.methods[methodId];
      method.accessFlags = accessFlags;
      method.nameIndex = nameIndex;
      method.descriptorIndex = descIndex;
      main.saved = false;

      Main.refreshList(main);
      // Keeps the edited method selected after refreshList rebuilt the list.
      main.mainScreen.setSelectedIndex(methodId, true);
      main.display.setCurrent(main.mainScreen);
      main.editing = false;
    }
    else if (c == saveCommand && addMode)
    {
      // A new method starts with an Exceptions and a Code attribute, each built with the pool
      // index of its name constant.
      Attribute[] attributes = new Attribute[2];
      attributes[0] = new ExceptionAttribute(main.classFile.add(new Utf8Constant("Exceptions")));
      attributes[1] = new CodeAttribute(main.classFile.add(new Utf8Constant("Code")));
      MemberInfo method = new MemberInfo(
              getAccessFlags(),
              main.classFile.add(new Utf8Constant(nameField.getString())),
              main.classFile.add(new Utf8Constant(descriptorField.getString())),
              attributes);

      // Grow the method table by one when it is full, then append
      ClassFile cp = main.classFile;
      int count = cp.methodCount;
      MemberInfo[] methods = cp.methods;
      // With methodCount 3 and a three-slot array, a four-slot array receives the three copies,
      // the new method lands at index 3, and methodCount becomes 4.
      if (methods.length <= count)
      {
        cp.methods = new MemberInfo[count + 1];
        System.arraycopy(methods, 0, cp.methods, 0, count);
      }
      cp.methods[cp.methodCount++] = method;
      main.saved = false;

      Main.refreshList(main);

      main.display.setCurrent(main.mainScreen);
      main.adding = false;
      main.editing = false;
    }
    else if (c == backCommand)
    {
      // Back only switches the screen; classFile and the saved flag stay as they were.
      main.display.setCurrent(main.mainScreen);
    }
  }
}
