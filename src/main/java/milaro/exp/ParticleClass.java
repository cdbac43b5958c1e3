package milaro.exp;

import java.awt.Color;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import milaro.file.EasyXML;

public final class ParticleClass
{
    /**
     * One or more letters, digits, underscores or spaces, in any script; nothing else.
     */
    public static final String NAME_REGEX = "[\\p{L}\\p{N}_ ]+";

    /**
     * Порядковый (без дырок) номер частицы, начиная с нуля.
     * Используется для быстрых проверок равенства и для построения
     * эффективных кэшей реакций между типами частиц.
     */
    private final int index;
    /**
     * Название, которое выводится на экране.
     */
    private final String name;

    /**
     * Радиус частиц этого типа. Должен быть >0.
     */
    private final float radius;

    /**
     * Масса частиц этого типа. Должна быть >0.
     */
    private final float mass;

    /**
     * Энергия частиц этого типа. Должна быть >0.
     */
    private final float energy;

    /**
     * Число частиц этого типа при инициализации эксперимента.
     */
    private final int initialCount;

    /**
     * Цвет частиц этого типа.
     */
    private final Color color;

    private static void eie(final String msg)
    {
        throw new ExperimentInvalidException(msg);
    }

    public ParticleClass(final int index, final String name, final float radius, final float mass, final float energy,
            final int initialCount, final Color color)
    {
        // Bad numbers are rejected before any field is set; the name is checked last, and a null
        // name throws NullPointerException.
        if (index < 0) eie("index=" + index);
        if (radius <= 0) eie("radius=" + radius);
        if (mass <= 0) eie("mass=" + mass);
        if (energy <= 0) eie("energy=" + energy);
        if (initialCount < 0) eie("initialCount=" + initialCount);
        this.index = index;
        this.name = name;
        this.radius = radius;
        this.mass = mass;
        this.energy = energy;
        this.initialCount = initialCount;
        this.color = color;
        if (!name.matches("^" + NAME_REGEX + "$"))
        {
            eie("Name must only contain letters, digits, space and underscore");
        }
    }

    public ParticleClass(final int number, final EasyXML xml)
    {
        this(number, xml.getString("Name"), xml.getFloat("Radius"), xml.getFloat("Mass"), xml.getFloat("Energy"),
                xml.getInt("InitialCount"), xml.getColor("Color"));
    }

    public int getInitialCount()
    {
        return initialCount;
    }

    public int getIndex()
    {
        return index;
    }

    public String getName()
    {
        return name;
    }

    public Color getColor()
    {
        return color;
    }

    public float getRadius()
    {
        return radius;
    }

    public float getMass()
    {
        return mass;
    }

    public float getEnergy()
    {
        return energy;
    }

    private Set<Reaction> transformReactions = new HashSet<Reaction>();

    private Set<Reaction> mergeReactions = new HashSet<Reaction>();

    private Set<Reaction> decayReactions = new HashSet<Reaction>();

    /**
     * Реакции, исходящие из данной частицы и приводящие к
     * трансформации
     *
     * @return reactions where this particle class
     * is an educt
     */
    public Set<Reaction> getTransformReactions()
    {
        // With assertions on, this fails until seal has wrapped the set.
        assert transformReactions.getClass() == Collections.unmodifiableSet(new HashSet<Reaction>()).getClass() : transformReactions
                .getClass();
        return transformReactions;
    }

    /**
     * Реакции, исходящие из данной частицы и приводящие к
     * слиянию.
     *
     * @return reactions where this particle class
     * is an educt
     */
    public Set<Reaction> getMergeReactions()
    {
        return mergeReactions;
    }

    /**
     * Реакции, исходящие из данной частицы и приводящие к
     * распаду.
     *
     * @return reactions where this particle class
     * is an educt
     */
    public Set<Reaction> getDecayReactions()
    {
        return decayReactions;
    }

    void add(final Reaction reaction)
    {
        // Этот метод может использоваться только классом Reaction
        assert new Throwable().getStackTrace()[1].getClassName().equals(Reaction.class.getName());
        switch (reaction.getReactionType())
        {
        case Transform:
            transformReactions.add(reaction);
            break;
        case Merge:
            mergeReactions.add(reaction);
            break;
        case Decay:
            decayReactions.add(reaction);
            break;
        default:
            assert false : reaction.getReactionType() + " of reaction " + reaction;
            break;
        }
    }

    void clearReactions()
    {
        // New sets rather than clear(), because after seal the old ones are unmodifiable.
        transformReactions = new HashSet<Reaction>();
        mergeReactions = new HashSet<Reaction>();
        decayReactions = new HashSet<Reaction>();
    }

    public void clearReaction(final Reaction removedReaction)
    {
        // After seal these sets are unmodifiable and remove throws UnsupportedOperationException;
        // call this before seal or after clearReactions.
        transformReactions.remove(removedReaction);
        mergeReactions.remove(removedReaction);
        decayReactions.remove(removedReaction);
    }

    void seal()
    {
        // The instanceof test makes a second seal a no-op instead of wrapping again.
        if (transformReactions instanceof HashSet)
            transformReactions = Collections.unmodifiableSet(transformReactions);
        if (mergeReactions instanceof HashSet)
            mergeReactions = Collections.unmodifiableSet(mergeReactions);
        if (decayReactions instanceof HashSet)
            decayReactions = Collections.unmodifiableSet(decayReactions);
    }

    @Override
    public String toString()
    {
        return new StringBuilder(getName()).append('{').append(" initialCount=").append(getInitialCount())
                .append(" energy=").append(getEnergy()).append(" radius=").append(getRadius()).append(" mass=")
                .append(getMass()).append(" color=")
                .append(String.format("#%06x", getColor().getRGB() & 0xFFFFFF)).append("}")
                .toString();
    }

    @Override
    public boolean equals(final Object obj)
    {
        // Equality and hash rest on index alone, so classes from different experiments with the
        // same index are equal. Null and other types are never equal.
        return obj instanceof ParticleClass && ((ParticleClass) obj).index == this.index;
    }

    @Override
    public int hashCode()
    {
        return this.index;
    }
}
