/**
 * Base for named form controls: keeps a name and raw value, holds the ItemGroup listener that
 * subclasses notify, and resets as a no-op unless overridden.
 */
public abstract class FormControl extends Component {
	protected String name;
	protected Object value;
	protected ItemGroup listener;

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	public FormControl(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public void setListener(ItemGroup listener) {
		this.listener = listener;
	}
	
	public void reset() {
		// do nothing
	}

}
