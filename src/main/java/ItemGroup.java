/*
 * A list of FormControls that share one action and method. collectValues first calls
 * splitUrl(action) on the form and reads its params table. It then merges every named, non-null
 * control value into that table and finally wakes the form. resetAll returns every control to its
 * default, and deselectOthers makes same-named ToggleItems behave as one exclusive group.
 */
import java.util.Hashtable;
import java.util.Vector;

public class ItemGroup extends Vector
{
	protected int method = 0;
	protected String action;
	protected MenuCanvas form;

	public ItemGroup(String action, int method)
	{
		this.action = action;
		this.method = method;
	}

	public void setForm(MenuCanvas form)
	{
		this.form = form;
	}

	public void collectValues()
	{
		form.splitUrl(action);
		Hashtable params = form.getParams();
		for(int i = 0; i < size(); ++i)
		{
			FormControl item = (FormControl) elementAt(i);
			String key = item.getName();
			Object value = item.getValue();
			// Nameless items and null values, such as an unchecked CheckBoxItem, add nothing.
			if(key != null && value != null)
			{
				Object oldValue = params.get(key);
				if(oldValue == null)
				{
					params.put(key, value);
					continue;
				}
				// A repeated name turns the stored String into a Vector, and Vector values are
				// flattened in. For example, a="1" followed by a="2" stores ["1","2"].
				if(oldValue instanceof String)
				{
					Vector v = new Vector();
					v.addElement(oldValue);
					if(value instanceof Vector)
					{
						for(int j = 0; j < ((Vector) value).size(); ++j)
						{
							v.addElement(((Vector) value).elementAt(j));
						}
					}
					else
					{
						v.addElement(value);
					}
					params.put(key, v);
					continue;
				}
				if(oldValue instanceof Vector)
				{
					// The existing Vector is extended in place, so no put is needed.
					Vector v = (Vector) oldValue;
					if(value instanceof Vector)
					{
						for(int j = 0; j < ((Vector) value).size(); ++j)
						{
							v.addElement(((Vector) value).elementAt(j));
						}
					}
					else
					{
						v.addElement(value);
					}
				}
			}
		}
		form.wakeUp();
	}

	public void resetAll()
	{
		for(int i = size(); --i >= 0;)
		{
			FormControl item = (FormControl) elementAt(i);
			item.reset();
		}
	}

	public void deselectOthers(ToggleItem except)
	{
		String key = except.getName();
		for(int i = size(); --i >= 0;)
		{
			FormControl item = (FormControl) elementAt(i);
			if(item instanceof ToggleItem)
			{
				// Only ToggleItems with the same name are affected; the reference test leaves
				// exactly `except` checked among them.
				if(item.getName().equals(key))
				{
					((ToggleItem) item).setChecked(except == item);
				}
			}
		}
	}
}
