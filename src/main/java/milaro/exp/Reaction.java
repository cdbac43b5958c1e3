/*
 * Models one reaction between particle classes: one or two educts turning into one or two
 * products, with a probability, an activation energy and a description. It can be built from
 * explicit values, from an XML element, or from a text equation that the static patterns classify
 * and split into reagent names. Reagents live in one array in the order educts then products, and
 * the Educt/Product accessors pick positions from it according to the reaction type. The first two
 * constructors check invariants, compute an optional validation message from experiment flags and
 * then add the reaction to its educt classes.
 */
package milaro.exp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import milaro.Util;
import milaro.file.EasyXML;

/**
 * Represents a reaction.
 */
public final class Reaction
{
  /**
   * Key of an experiment boolean, default false, that makes checkClassInvariants report a reaction
   * whose mass change exceeds Util.EPSILON.
   */
  public static final String VALIDATE_MASS_PRESERVATION = "ValidateMassConservation";
  /**
   * Key of an experiment boolean, default false, that makes checkClassInvariants report a reaction
   * whose products hold more energy than the activation energy can supply.
   */
  public static final String VALIDATE_ACTIVATION_ENERGY = "ValidateActivationEnergy";

  // A name consists of letters, digits, '_' and spaces.
  // Leading and trailing spaces are removed by subsequent trim()s.
  private static final String nameRegex = "([\\p{L}\\p{N}_ ]+)";
  /**
   * Separator between the two sides: one or more '-' followed by '>', such as "->" or "-->", or a
   * run of '=' characters.
   */
  private static final String equalRegex = "(-+>|=+)";
  
  /**
   * Fixes how many educts and products a reaction has; the reagent array must be exactly
   * getReagentCount() long, with educts first.
   */
  public static enum ReactionType
  {
    Decay      (1, 2),
    Transform  (2, 2),
    Merge      (2, 1);

    private final int eductCount;
    private final int productCount;
    
    private ReactionType(int eductCount, int productCount) {
      this.eductCount = eductCount;
      this.productCount = productCount;
    }

    public int getEductCount()
    {
      return eductCount;
    }

    public int getProductCount()
    {
      return productCount;
    }
    
    /**
     * Total array length checked by checkClassInvariants1: 3 for Decay and Merge, 4 for Transform.
     */
    public int getReagentCount() {
      return eductCount + productCount;
    }
  }

  private final int index;
  private final float activationEnergy;
  private final float probability;
  private final String description;
  private final ReactionType reactionType;
  /**
   * Educts followed by products; positions depend on the type, e.g. Decay is [educt, product1,
   * product2] and Transform is [educt1, educt2, product1, product2].
   */
  private final ParticleClass[] reagents;
  /**
   * Message from the experiment-driven checks, or null when they found nothing; when both checks
   * fail only the activation energy message is kept.
   */
  private final String validationProblem;

  /**
   * Create an ordinary reaction.
   */
  public Reaction(int index, String description, float probability, float activationEnergy, ReactionType reactionType, ParticleClass[] reagents,
                  Experiment experiment)
  {
    this.index = index;
    this.description = description;
    this.probability = probability;
    this.activationEnergy = activationEnergy;
    this.reactionType = reactionType;
    // The array is kept as passed, not copied, so the caller must not change it afterwards.
    this.reagents = reagents;
    // Validation must run before registration: checkClassInvariants throws on a malformed
    // reaction, so a bad reaction is never added to its educt classes.
    validationProblem = checkClassInvariants(experiment);
    registerReaction();
  }
  
  public Reaction(EasyXML xml, int index, Experiment experiment)
  {
    this.index = index;
    description = xml.getString("Description"); //$NON-NLS-1$
    // A missing Probability defaults to 1 and a missing ActivationEnergy to 0.
    probability = xml.getFloat("Probability", 1); //$NON-NLS-1$
    activationEnergy = xml.getFloat("ActivationEnergy", 0); //$NON-NLS-1$
    // ReactionType.valueOf throws IllegalArgumentException if the stored name is not exactly
    // Decay, Transform or Merge.
    reactionType = ReactionType.valueOf(xml.getString("ReactionType")); //$NON-NLS-1$
    List<ParticleClass> reagents = new ArrayList<ParticleClass>();
    // Reagent entries are read in document order, so the XML must list educts before products;
    // their count is checked only later against the reaction type.
    int reagentCount = xml.getCount("Reagent"); //$NON-NLS-1$
    if (reagentCount > 0)
    {
      xml.enter("Reagent"); //$NON-NLS-1$
      for (int i = 0 ; i < reagentCount ; i++)
      {
        String name = xml.getString("Name"); //$NON-NLS-1$
        // Each reagent is resolved by name in the experiment; an unknown name aborts construction.
        ParticleClass reagent = experiment.getParticleClass(name);
        if (reagent == null) {
          throw new ExperimentInvalidException("no such reagent: " + name); //$NON-NLS-1$
        }
        reagents.add(reagent);
        xml.next();
      }
      xml.exit();
    }
    this.reagents = reagents.toArray(new ParticleClass[reagentCount]);
    validationProblem = checkClassInvariants(experiment);
    registerReaction();
  }

  /**
   * Creates a reaction with given parameters and equation from a text file
   * @param index
   * @param description
   * @param probability
   * @param activationEnergy
   * @param equation
   * @param availableReagents
   */
  public Reaction(int index, String description, float probability, float activationEnergy, String equation, List<ParticleClass> availableReagents) {
    this.index = index;
    this.description = description;
    this.probability = probability;
    this.activationEnergy = activationEnergy;
    // The equation alone decides the type, and findReagents is given the type found here so its
    // pattern matches the same equation.
    reactionType = findReactionType(equation);
    reagents = findReagents(equation, reactionType, availableReagents);
    // Unlike the other constructors this one skips the experiment-driven checks, leaving
    // validationProblem null, and does not call registerReaction.
    checkClassInvariants1();
    validationProblem = null;
  }

  public int getIndex()
  {
    return index;
  }

  public String getDescription()
  {
    return description;
  }

  public float getActivationEnergy()
  {
    return activationEnergy;
  }

  public float getProbability()
  {
    return probability;
  }

  public ReactionType getReactionType()
  {
    return reactionType;
  }

  /**
   * Return the first educt. For reactions that only have one educt: the only one.
   * @return the first educt.
   */
  public ParticleClass getEduct1()
  {
    return reagents[0];
  }

  /**
   * Return the second educt or null. 
   * @return the second educt or null.
   */
  public ParticleClass getEduct2()
  {
    // A Decay has a single educt, so position 1 already holds a product.
    return reactionType == ReactionType.Decay ? null : reagents[1];
  }

  /**
   * Return the first product. For reactions that only have one product: the only one.
   * @return the first product.
   */
  public ParticleClass getProduct1()
  {
    // Products start right after the educts: position 1 for Decay, 2 otherwise.
    return reagents[reactionType == ReactionType.Decay ? 1 : 2];
  }

  /**
   * Return the second product. For reactions which have less than two products, return null.
   * @return the second product.
   */
  public ParticleClass getProduct2()
  {
    // Merge yields one product; otherwise the second product is the last element, position 2 for
    // Decay or 3 for Transform.
    return reactionType == ReactionType.Merge ? null : reagents[reactionType == ReactionType.Decay ? 2 : 3];
  }

  /**
   * Return the reagent with the given index
   * @param index
   * @return the reagent with the given index
   */
  public ParticleClass getReagent(int index) {
    return reagents[index];
  }

  /**
   * Return the reagents. The reagents (if present) are in order: Educt1, Educt2, Product1, Product2.
   * @return the reagents 
   */
  public List<ParticleClass> getReagents() {
    // A read-only view over the internal array, so callers can't replace reagents through it.
    return Collections.unmodifiableList(Arrays.asList(reagents));
  }

  /**
   * Return a problem string if there are validation problems with the reaction.
   * Returns null if there are no validation problems.
   * 
   * @return a problem string or null.
   */
  public String getValidationProblem()
  {
    return validationProblem;
  }
  
  /**
   * Returns product mass minus educt mass. Position 1 is an educt except in a Decay, where it is
   * the first product, hence the sign switch; e.g. Decay A --> B + C with masses 5, 2, 3 gives -5
   * + 3 + 2 = 0, while Merge A + B --> C with 2, 3, 4 gives -2 + 4 - 3 = -1.
   */
  public float getMassChange()
  {
    ParticleClass reag0 = getReagent(0);
    ParticleClass reag1 = getReagent(1);
    float deltaMass = -reag0.getMass() + getReagent(2).getMass();
    switch (reactionType) {
      case Decay:
        return deltaMass + reag1.getMass();
      case Merge:
        return deltaMass - reag1.getMass();
      case Transform:
        return deltaMass - reag1.getMass() + getReagent(3).getMass();
      default: assert false : reactionType; return Float.NaN;
    }
  }
  
  /**
   * Returns educt energy minus product energy, the opposite sign convention to getMassChange; e.g.
   * Transform with educt energies 1 and 2 and product energies 4 and 3 gives 1 - 4 + 2 - 3 = -4.
   */
  public float getEnergyDifference() {
    ParticleClass reag0 = getReagent(0);
    ParticleClass reag1 = getReagent(1);
    float delta = reag0.getEnergy() - getReagent(2).getEnergy();
    switch (reactionType) {
    case Decay:
      return delta - reag1.getEnergy();
    case Merge:
      return delta + reag1.getEnergy();
    case Transform:
      return delta + reag1.getEnergy() - getReagent(3).getEnergy();
    default: assert false : reactionType; return Float.NaN;
    }
  }

  /**
   * Builds "E1 + E2 --> P1 + P2", leaving out absent reagents; with names made only of letters,
   * digits, '_' and spaces the result matches one of the patterns below again.
   */
  public String getEquation() {
    StringBuilder builder = new StringBuilder();
    builder.append(getEduct1().getName());
    if (getEduct2() != null) {
      builder.append(" + ").append(getEduct2().getName()); //$NON-NLS-1$
    }
    builder.append(" --> ").append(getProduct1().getName()); //$NON-NLS-1$
    if (getProduct2() != null) {
      builder.append(" + ").append(getProduct2().getName()); //$NON-NLS-1$
    }
    return builder.toString();
  }

  // This is defined in order of most to least specific such that findReactionType
  // can easily go through them.
  private static final String transformRegex = String.format("^%1$s\\+%1$s%2$s%1$s\\+%1$s$", nameRegex, equalRegex);  //$NON-NLS-1$
  /**
   * Capture groups count the separator too: in mergeRegex groups 1 and 2 are educts, 3 the
   * separator and 4 the product; in transformRegex the products are groups 4 and 5.
   */
  private static final String mergeRegex = String.format("^%1$s\\+%1$s%2$s%1$s$", nameRegex, equalRegex); //$NON-NLS-1$
  /**
   * In decayRegex the separator is group 2, so the educt is group 1 and the products groups 3 and
   * 4.
   */
  private static final String decayRegex = String.format("^%1$s%2$s%1$s\\+%1$s$", nameRegex, equalRegex); //$NON-NLS-1$
  
  private static final Pattern transformPattern = Pattern.compile(transformRegex);
  private static final Pattern mergePattern = Pattern.compile(mergeRegex);
  private static final Pattern decayPattern = Pattern.compile(decayRegex);

  /**
   * Splits the equation with the pattern for the given type and resolves each trimmed name to the
   * first class in the list with an equal name, returning them in educt-then-product order. The
   * type must be the one findReactionType gives for this equation, otherwise the pattern does not
   * match. A name with no matching class throws ExperimentInvalidException.
   */
  public ParticleClass[] findReagents(String equation, ReactionType type, List<ParticleClass> particleClasses) {
    String[] reagentNames = null;
    Matcher matcher;
    switch (type) {
      case Decay:
        matcher = decayPattern.matcher(equation);
        if (matcher.matches()) {
          reagentNames = new String[] {
            matcher.group(1),      // educt1
            matcher.group(3),      // product1
            matcher.group(4)       // product2
          };
        }
        break;
      case Merge:
        matcher = mergePattern.matcher(equation);
        if (matcher.matches()) {
          reagentNames = new String[] {
            matcher.group(1),     // educt1
            matcher.group(2),     // educt2
            matcher.group(4)      // product1
          };
        }
        break;
      case Transform:
        matcher = transformPattern.matcher(equation);
        if (matcher.matches()) {
          reagentNames = new String[] {
            matcher.group(1),     // educt1
            matcher.group(2),     // educt2
            matcher.group(4),     // product1
            matcher.group(5)      // product2
          };
        }
        break;
      default:
        assert (false);
        return null;
    }
    assert (reagentNames != null) : "didn't match but should";
    ParticleClass[] reagents = new ParticleClass[reagentNames.length];
    int index = 0;
    for (String name : reagentNames)
    {
      // Trimming removes the spaces that nameRegex lets each group capture around '+' and the
      // separator, so " A " looks up "A".
      name = name.trim();
      ListIterator<ParticleClass> it = particleClasses.listIterator();
      while (it.hasNext())
      {
        ParticleClass pc = it.next();
        if (pc.getName().equals(name))
        {
          reagents[index] = pc;
          break;
        }
      }
      // Still null after the scan means no class in the list has this name.
      if (reagents[index] == null) {
        throw new ExperimentInvalidException("no such reagent: " + name); //$NON-NLS-1$
      }
      index += 1;
    }
    return reagents;
  }

  /**
   * Tries the three anchored patterns in turn; names can't contain '+', '-', '>' or '=', so an
   * equation matches at most one. E.g. "A + B --> C" gives Merge, while "A --> B" matches none and
   * throws IllegalArgumentException.
   */
  public ReactionType findReactionType(String equation)
  {
    ReactionType reactionType = null;
    if (transformPattern.matcher(equation).matches()) {
      reactionType = ReactionType.Transform;
    } else if (mergePattern.matcher(equation).matches())
    {
      reactionType = ReactionType.Merge;
    } else if (decayPattern.matcher(equation).matches())
    {
      reactionType = ReactionType.Decay;
    } else
    {
      throw new IllegalArgumentException(equation + " not a reaction equation"); //$NON-NLS-1$
    }
    return reactionType;
  }
  
  public String toString() {
    StringBuilder buffer = new StringBuilder();
    buffer.append(getReactionType()).append('{').append(getDescription()).append(' ').append(getEquation());
    buffer.append(" probability=").append(getProbability()).append("; activationEnergy=").append(getActivationEnergy()); //$NON-NLS-1$ //$NON-NLS-2$
    return buffer.append('}').toString();
  }

  /**
   * Equality and hashCode depend only on index, so two reactions with the same index are equal
   * whatever their reagents or values.
   */
  public boolean equals(Object obj)
  {
    return obj instanceof Reaction && ((Reaction)obj).index == index;
  }

  public int hashCode()
  {
    return index;
  }
  
  /**
   * Throws, never returns; used to keep the invariant checks short.
   */
  private static void eie(String msg) {
    throw new ExperimentInvalidException(msg);
  }
  
  /**
   * Structural checks shared by all constructors: probability in [0, 1], activation energy not
   * negative, and exactly the type's reagent count with no null entries; any failure throws.
   */
  private void checkClassInvariants1() {
    if (probability < 0 || probability > 1) {
      eie("probability=" + probability); //$NON-NLS-1$
    }
    if (activationEnergy < 0) {
      eie("activationEnergy=" + activationEnergy); //$NON-NLS-1$
    }
    int count = reactionType.getReagentCount();
    if (reagents.length != count) {
      eie("reagents.length=" + reagents.length); //$NON-NLS-1$
    }
    for (int i = 0 ; i < reagents.length ; i++) {
      if (reagents[i] == null) {
        throw new NullPointerException("reagents[" + i + "]"); //$NON-NLS-1$ //$NON-NLS-2$
      }
    }
  }
  
  /**
   * Runs the structural checks, then the checks the experiment switches on. Both messages go into
   * one variable, so when both fire the second replaces the first.
   */
  private String checkClassInvariants(Experiment experiment) {
    checkClassInvariants1();
    String validationProblem = null;
    if (experiment.getBoolean(VALIDATE_MASS_PRESERVATION, false) && (Math.abs(getMassChange()) > Util.EPSILON)) {
      validationProblem = "Reaction " + getDescription() + " violates mass preservation. Mass change is " + getMassChange() + " (positive means increasing mass)";  
    }
    // Fires when products exceed educts in energy by more than the activation energy; e.g. an
    // energy difference of -3 needs an activation energy of at least 3.
    if (experiment.getBoolean(VALIDATE_ACTIVATION_ENERGY, false) && ((-getEnergyDifference()) > getActivationEnergy())) {
      validationProblem = "Reaction " + getDescription() + " is a reaction with negative energy difference, but has " +
                            "insufficient activation energy (must be " + (-getEnergyDifference()) + " or higher but is " + getActivationEnergy() + ")."; //$NON-NLS-1$ //$NON-NLS-2$
    }
    return validationProblem;
  }

  /**
   * Adds this reaction to each educt's class, so a Decay registers once and other types twice,
   * once per educt even when both are the same class. An UnsupportedOperationException from add is
   * rethrown as ExperimentInvalidException naming the educts.
   */
  void registerReaction() {
    try {
      getEduct1().add(this);
      if (getEduct2() != null)
        getEduct2().add(this);
    } catch (UnsupportedOperationException uoe) {
      throw new ExperimentInvalidException("Experiment already sealed: " + 
                                   getEduct1().getName() + ((getEduct2() == null)?"":(", " + getEduct2().getName())));
    }
  }

}
