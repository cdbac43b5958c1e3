/*
 * Presents a string map as an editable two-column table of names and values, writing each edit
 * straight into the map it was given. A key list copied from the map's key set at construction
 * fixes the row order. The rename, add and delete methods update that list and the map together,
 * so row i shows the entry for keys.get(i). getProperties hands back that same map with the edits
 * in it.
 */
package milaro.app.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

import milaro.Util;

/**
 * The TableModel for the Properties. It wraps the properties object and
 * allows for direct editing of the content. ProperyName and PropertyValue
 * are emitted directly into the underlying properties, without any 
 * intermediate object.
 */
class PropertiesTableModel extends AbstractTableModel
{
	private static final long serialVersionUID = 6247396824487362596L;
	
	/** indicates a column that contains the PropertyName */
	public static final int NAME = 0;

	/** indicates a column that contains the PropertyValue */	
	public static final int VALUE = 1;

	/** the names of the columns */
	private static final String[] columnNames = 
		{ "Name", "Value" };

	/** the classes of the columns */
	private static final Class[] columnClasses = 
		{ String.class, String.class };
	
	private Map<String,String> properties;
	
	/**
	 * Row order for the table; keys added later go at the end.
	 */
	private List<String> keys;

	public PropertiesTableModel(Map<String,String> properties)
	{
		this.properties = properties;
		keys = new ArrayList<String>(properties.keySet());
	}
	
	public Class<?> getColumnClass(int columnIndex)
	{
		return columnClasses[columnIndex];
	}
	
	@Override
	public int getColumnCount()
	{
		return 2;
	}

	@Override
	public int getRowCount()
	{
		return keys.size();
	}

	@Override
	public Object getValueAt(int row, int col)
	{
		switch (col)
		{
		case NAME: 
			return keys.get(row);
		case VALUE:
			return properties.get(keys.get(row));
		default:
			assert false : col;
			return null;
		}
	}
	
	public String getColumnName(int column)
	{
		return columnNames[column];
	}
	
	public boolean isCellEditable(int rowIndex, int columnIndex)
	{
		return true;
	}
	
	public void setValueAt(Object value, int rowIndex, int columnIndex)
	{
		switch (columnIndex)
		{
		case NAME:
			// A rename to an existing key is refused with a message, so two rows never share one
			// map entry; the value moves to the new key while the row keeps its position.
			String oldName = keys.get(rowIndex);
			if (oldName.equals(value))
				return;
			String newName = (String) value;
			if (properties.containsKey(newName))
			{
				Util.showErrorMessage("Key already taken", 
						"You already have a property with same key");
				return;
			}
			keys.set(rowIndex, newName);
			String oldValue = properties.remove(oldName);
			properties.put(newName, oldValue);
			fireTableDataChanged();
			break;
		case VALUE:
			// Overwrites the value of the row's existing key and leaves the key list as it is.
			properties.put(keys.get(rowIndex), (String) value);
			break;
		default:
			assert false : columnIndex;
			break;
		}
	}
	
	public Map<String, String> getProperties()
	{
		return properties;
	}

	public void addNewProperty()
	{
		// Picks a free key: NewKey if unused, otherwise the first free one of NewKey0, NewKey1 and
		// so on. For example, with NewKey and NewKey0 taken, the loop stops at 1 and the key
		// becomes NewKey1.
		String key = "NewKey";
		int discriminatingIndex = -1;
		if (properties.containsKey(key))
		{
			for (discriminatingIndex = 0; 
				 properties.containsKey(key+discriminatingIndex);
				 discriminatingIndex++);
		}
		if (discriminatingIndex >= 0)
			key += discriminatingIndex;
		properties.put(key, "Value");
		keys.add(key);
		fireTableStructureChanged();
	}

	public void deleteProperty(int index)
	{
		// A negative index only beeps and changes nothing; any other index must be below the row
		// count.
		if (index < 0)
		{
			Util.beep();
			return;
		}
		String key = keys.get(index);
		keys.remove(index);
		properties.remove(key);
		fireTableStructureChanged();
	}
}
