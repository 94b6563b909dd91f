/**
 * Holds one option of a choice list: a display name, a submitted value and a selection flag, with
 * the initial selection kept as the default.
 */
public class ChoiceEntry
{
  protected String name;
  protected String value;
  protected boolean selected;
  protected boolean defaultSelected;
  
  public ChoiceEntry(String aName, String aValue, boolean isSelected)
  {
    this.value = aValue;
    // A null name falls back to the value as the label.
    if (aName == null) {
      this.name = aValue;
    } else {
      this.name = aName;
    }
    this.selected = isSelected;
    this.defaultSelected = isSelected;
  }
  
  public String getName()
  {
    return this.name;
  }
  
  public String getValue()
  {
    return this.value;
  }
  
  public void setSelected(boolean b)
  {
    this.selected = b;
  }
  
  public boolean isSelected()
  {
    return this.selected;
  }
}
