/*
 * Holds an editable table of reactions, one per row, with description, equation, probability and
 * activation energy columns. Each Reaction kept here is built against the particle classes of the
 * shared ParticleClassesTableModel and numbered by its row. Because of that, the constructor
 * copies the given list, and each edit, add or delete creates fresh Reaction objects. Deleting
 * also renumbers the rest and detaches the removed reaction from every particle class.
 */
package milaro.app.gui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import milaro.Util;
import milaro.exp.ExperimentInvalidException;
import milaro.exp.ParticleClass;
import milaro.exp.Reaction;

class ReactionTableModel extends AbstractTableModel
{
	private static final long serialVersionUID = 3425942685438876082L;

	/** this reaction column contains the description of the reactions
	 * involved.*/
	public static final int DESCRIPTION = 0;

	/**  this reaction column holdes the equation ... */
	public static final int EQUATION = 1;

	/** ... the probability ...*/
	public static final int PROBABILITY = 2;

	/** and the activation energy of the reaction */
	public static final int ACTIVATION_ENERGY = 3;
	
	/** names of the columns within the table */
	private static final String[] columnNames =
		{ "Description" , "Equation" , "Probability" ,
				"Activation Energy" };
	
	/** the classes of the column entries */
	private static final Class[] columnClasses =
		{ String.class , String.class , Float.class , Float.class };

	private final ParticleClassesTableModel pctm;

	/**
	 * The model's own copies, in row order; getReactions returns this live list.
	 */
	private final List<Reaction> reactions = new ArrayList<Reaction>();
	
	public ReactionTableModel(List<Reaction> reactions, ParticleClassesTableModel pctm)
	{
		this.pctm = pctm;
		int index = 0;
		for (Reaction reaction : reactions)
		{
			// Each reaction is rebuilt with its list position as its number (the third becomes
			// reaction 2) and bound to the current particle classes.
			this.reactions.add(
					new Reaction(
							index,
							reaction.getDescription(),
							reaction.getProbability(),
							reaction.getActivationEnergy(),
							reaction.getEquation(),
							pctm.getParticleClasses()));
			index++;
		}
	}

	public List<Reaction> getReactions()
	{
		return reactions;
	}
	
	public int getColumnCount()
	{
		return columnNames.length;
	}

	public int getRowCount()
	{
		return reactions.size();
	}

	public Object getValueAt(int rowIndex, int columnIndex)
	{
		Reaction reaction = reactions.get(rowIndex);
		switch (columnIndex)
		{
		case DESCRIPTION:
			return reaction.getDescription();
		case EQUATION:
			return reaction.getEquation();
		case PROBABILITY:
			return reaction.getProbability();
		case ACTIVATION_ENERGY:
			return reaction.getActivationEnergy();
		default:
			assert false : "columnIndex=" + columnIndex;
			return null;
		}
	}
	
    public Class<?> getColumnClass(int columnIndex)
    {
    	return columnClasses[columnIndex];
    }
	
	public String getColumnName(int columnIndex)
	{
		return columnNames[columnIndex];
	}
	
	public boolean isCellEditable(int rowIndex, int columnIndex)
	{
		return true;
	}

	public void setValueAt(Object value, int rowIndex, int columnIndex)
	{
		// The row's four current fields are read, the one for the edited column is replaced, and a
		// new Reaction built from them takes the row.
		Reaction reaction = reactions.get(rowIndex);
		String description = reaction.getDescription();
		String equation = reaction.getEquation();
		float probability = reaction.getProbability();
		float activationEnergy = reaction.getActivationEnergy();
		switch (columnIndex)
		{
		case DESCRIPTION:
			description = (String) value;
			break;
		case EQUATION:
			equation = (String) value;
			break;
		case PROBABILITY:
			probability = ((Float) value).floatValue();
			break;
		case ACTIVATION_ENERGY:
			activationEnergy = 
				((Float) value).floatValue();				
			break;
		default:
			assert false;
		}
		try
		{
			reactions.set(rowIndex,
					new Reaction(
						rowIndex,
						description,
						probability,
						activationEnergy,
						equation,
						pctm.getParticleClasses()));
		} 
		catch (ExperimentInvalidException eie)
		{
			// Only failures whose message mentions probability are handled: the same cell is set
			// again with 0f and a beep follows. Any other invalid reaction propagates to the
			// caller as an unchecked exception, and the row keeps its old reaction.
			if (eie.getMessage().indexOf("probability") < 0)
				throw eie;
			// reset probability after a beep.
			setValueAt(0f,rowIndex, columnIndex);
			Util.beep();
		}
	}

    public void addNewReaction()
	{
		// A reaction needs particles to name in its equation. With a first class named A, the
		// default is A+A=A+A with probability 1 and activation energy 0, numbered by the current
		// row count.
		if (pctm.getRowCount() < 1)
		{
			Util.showErrorMessage("Create particles first",
					"Please create particles first");
			return;
		}
		int index = reactions.size();
		String name = pctm.getParticleClasses().get(0).getName();
		reactions.add(new Reaction(index,
				"New Reaction", 1, 0, name+"+"+name+"="+name+"+"+name,
				pctm.getParticleClasses()));
		fireTableStructureChanged();
	}

	public void deleteReaction(int index)
	{
		if (index < 0)
		{
			Util.beep();
			return;
		}
		Reaction oldReaction = reactions.remove(index);
		fireTableStructureChanged();
		// renumber the remaining reactions
		index = 0;
		for (Reaction reaction : reactions)
		{
			reactions.set(index, new Reaction(index, 
					reaction.getDescription(), reaction.getProbability(),
					reaction.getActivationEnergy(), reaction.getEquation(),
					pctm.getParticleClasses()));
			index++;
		}
		// Each particle class drops its link to the removed reaction.
		for (ParticleClass pc : pctm.getParticleClasses())
		{
			pc.clearReaction(oldReaction);
		}
	}
}
