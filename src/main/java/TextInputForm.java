/*
 * Form holding a single text field of up to 512 characters, edited on behalf of a TextFieldItem.
 * The caller fills the field, sets the input mode and listener, and reads the text back with
 * getText. Accept reports onEditorReturn(true) and the Back command onEditorReturn(false); with no
 * listener, commands do nothing.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class TextInputForm
  extends Form
  implements CommandListener
{
  protected Command acceptCommand = new Command("Accept", Command.SCREEN, 1);
  protected Command cancelCommand;
  protected TextField textField;
  protected TextFieldItem listener;
  
  public TextInputForm()
  {
    super("Text Input");
    
    this.cancelCommand = new Command("Cancel", Command.SCREEN, 2);
    
    this.cancelCommand = new Command("Back", Command.BACK, 3);
    
    addCommand(this.acceptCommand);
    addCommand(this.cancelCommand);
    setCommandListener(this);
    
    this.textField = new TextField(null, null, 512, TextField.ANY);
    append(this.textField);
  }
  
  public void resetField()
  {
    // Replaces the field with a fresh empty one using ANY constraints; this relies on the field
    // being the form's only item, at index 0.
    delete(0);
    this.textField = new TextField(null, null, 512, TextField.ANY);
    append(this.textField);
  }
  
  public void setInputMode(int mode)
  {
    // Mode 0 is free text, 1 password, 2 numeric; other values leave the constraints as they are.
    switch (mode)
    {
    case 0: 
      this.textField.setConstraints(TextField.ANY);
      break;
    case 1: 
      this.textField.setConstraints(TextField.PASSWORD);
      break;
    case 2: 
      this.textField.setConstraints(TextField.NUMERIC);
    }
  }
  
  public void setText(String text)
  {
    this.textField.setString(text);
  }
  
  public String getText()
  {
    return this.textField.getString();
  }
  
  public void setListener(TextFieldItem l)
  {
    this.listener = l;
  }
  
  public void commandAction(Command command, Displayable disp)
  {
    if (this.listener != null) {
      if (command == this.cancelCommand) {
        this.listener.onEditorReturn(false);
      } else if (command == this.acceptCommand) {
        this.listener.onEditorReturn(true);
      }
    }
  }
}
