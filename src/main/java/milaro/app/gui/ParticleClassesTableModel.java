/*
 * Holds an editable copy of an experiment's particle classes as table rows, plus a set of their
 * names so that renaming and adding never create duplicates. Each row's ParticleClass carries its
 * row number as its index. Edits replace the row with a new object, and deletion renumbers the
 * rows after it. The reaction list must be set before a class is deleted, because deletion is
 * refused while any reaction uses the class.
 */
package milaro.app.gui;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

import milaro.Util;
import milaro.exp.Experiment;
import milaro.exp.ParticleClass;
import milaro.exp.Reaction;

/**
 * A table model for editing the particle classes.
 */
public class ParticleClassesTableModel extends AbstractTableModel {

  private static final long serialVersionUID = 8766873425949682430L;

  /**
   * Column indexes, in the order of columnNames and columnClasses.
   */
  public static final int NAME = 0;
  public static final int INITIAL_COUNT = 1;
  public static final int ENERGY = 2;
  public static final int RADIUS = 3;
  public static final int MASS = 4;
  public static final int COLOR = 5;
  public static final int DELETE = 6;
  
  private static final String[] columnNames = new String[]{
    "Name", "Initial Count", "Energy", "Radius", "Mass", "Color"  
  };
  
  /**
   * JTable uses these classes to pick renderers and editors, which is why setValueAt can cast each
   * value by its column.
   */
  private static final Class[] columnClasses = new Class[]{
    String.class, Integer.class, Float.class, Float.class, Float.class, Color.class
  };
  
  /**
   * Holds copies, not the experiment's own objects; getParticleClasses hands out this live list.
   */
  private final List<ParticleClass> particleClasses = new ArrayList<ParticleClass>();
  private final Set<String> particleNames = new HashSet<String>();
  /**
   * Read only by deleteParticleClass.
   */
  private List<Reaction> reactions;
  
  public ParticleClassesTableModel(Experiment experiment) {
    int index = 0;
    for (ParticleClass pc : experiment.getParticleClasses().values()) {
      // Indexes follow the map's iteration order, starting at 0.
      particleClasses.add(new ParticleClass(
          index, pc.getName(), pc.getRadius(), pc.getMass(), pc.getEnergy(), pc.getInitialCount(), pc.getColor()));
      ++index;
    }
    // Names are taken from the map keys.
    particleNames.addAll(experiment.getParticleClasses().keySet());
  }
  
  public void setReactionList(List<Reaction> reactions) {
    this.reactions = reactions;
  }
  
  /**
   * Returns the list of the particle classes.
   */
  public List<ParticleClass> getParticleClasses() {
    return particleClasses;
  }
  
  /* (non-Javadoc)
   * @see javax.swing.table.TableModel#getColumnCount()
   */
  @Override
  public int getColumnCount() {
    return columnNames.length;
  }
  
  /* (non-Javadoc)
   * @see javax.swing.table.TableModel#getRowCount()
   */
  @Override
  public int getRowCount() {
    return particleClasses.size();
  }
  
  /* (non-Javadoc)
   * @see javax.swing.table.TableModel#getValueAt(int, int)
   */
  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    ParticleClass pc = particleClasses.get(rowIndex);
    switch (columnIndex) {
      case NAME : return pc.getName();
      case INITIAL_COUNT : return pc.getInitialCount();
      case ENERGY : return pc.getEnergy();
      case RADIUS : return pc.getRadius();
      case MASS : return pc.getMass();
      case COLOR : return pc.getColor();
      // With assertions off, an unknown column falls through to null.
      default : assert false : "columnIndex=" + columnIndex;  
    }
    return null;
  }
  
  @Override
  public Class<?> getColumnClass(int columnIndex) {
    return columnClasses[columnIndex];
  }
  
  @Override
  public String getColumnName(int columnIndex) {
    return columnNames[columnIndex];
  }
  
  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    return true;
  }

  @Override
  public void setValueAt(Object value, int rowIndex, int columnIndex) {
    ParticleClass pc = particleClasses.get(rowIndex);
    String name = pc.getName();
    float radius = pc.getRadius();
    float mass = pc.getMass();
    float energy = pc.getEnergy();
    int initialCount = pc.getInitialCount();
    Color color = pc.getColor();
    switch (columnIndex) {
      case NAME :
        // An unchanged name must return here, since the set already holds it and it would
        // otherwise be reported as taken.
        if (name.equals(value)) return;
        String newName = (String)value;
        if (particleNames.contains(newName)) {
          Util.showErrorMessage("Name already taken", "You already have a particle class with same name");
          return;
        }
        else {
          // The set is updated before the row, so later renames and additions see the new name and
          // the old one becomes free.
          particleNames.remove(name);
          particleNames.add(newName);
        }
        name = newName;
        break;
      case INITIAL_COUNT : initialCount = (Integer)value; break;
      case ENERGY : energy = (Float)value; break;
      case RADIUS : radius = (Float)value; break;
      case MASS : mass = (Float)value; break;
      case COLOR : color = (Color)value; break;
      default : assert false : "columnIndex=" + columnIndex;
    }
    // The row is replaced by a new object that keeps its row number as index.
    particleClasses.set(rowIndex, new ParticleClass(rowIndex, name, radius, mass, energy, initialCount, color));
  }
  
  /**
   * Adds a new particle class with default values appended at the end of the table.
   */
  public void addNewParticleClass() {
    String name = "NewParticle";
    int discriminatingIndex = -1;
    // Suffixes start at 0 only when the plain name is taken: with NewParticle and NewParticle0
    // present, the new name is NewParticle1.
    if (particleNames.contains(name)) {
      discriminatingIndex = 0;
      while (particleNames.contains(name + discriminatingIndex)) {
        ++discriminatingIndex;
      }
    }
    if (discriminatingIndex >= 0) {
      name += discriminatingIndex;
    }
    // Defaults are radius, mass and energy 1, initial count 0 and black; the index is the new row
    // number.
    ParticleClass pc = new ParticleClass(particleClasses.size(), name, 1f, 1f, 1f, 0, Color.black);
    particleClasses.add(pc);
    particleNames.add(name);
    // A structure event, so the table rebuilds its columns as well as its rows.
    fireTableStructureChanged();
  }
  
  /**
   * Deletes the particle class from the given row index.
   */
  public void deleteParticleClass(int index) {
    // A negative index, such as -1 for no row, only beeps.
    if (index < 0) {
      Util.beep();
      return;
    }
    ParticleClass particleClass = particleClasses.get(index);
    // Needs setReactionList first; the first reaction that uses the class stops the deletion with
    // a message, and nothing changes.
    for (Reaction reaction : reactions ) {
      if (reaction.getReagents().contains(particleClass)) {
        Util.showErrorMessage(
            "Particle class used in a reaction" , 
            "The particle class " + particleClass.getName() + " is used in the reaction " + reaction.getDescription() + ".\n"                
            + "Please delete or modify the reaction first."
            );
        return;
      }
    }
    
    particleClasses.remove(index);
    // renumber the remaining particle classes
    index = 0;
    // set on an ArrayList is not a structural change, so replacing elements inside this loop does
    // not throw. Each row takes its new position: after removing row 1 of three, the old row 2
    // becomes index 1.
    for (ParticleClass pc : particleClasses) {
      particleClasses.set(index, new ParticleClass(index, pc.getName(), pc.getRadius(), pc.getMass(), pc.getEnergy(), pc.getInitialCount(), pc.getColor()));
      ++index;
    }
    // The name is freed only after the row is removed, so a blocked deletion keeps it.
    particleNames.remove(particleClass.getName());
    fireTableStructureChanged();
  }

  @Override
  public String toString() {
    return particleClasses.toString();
  }
}
