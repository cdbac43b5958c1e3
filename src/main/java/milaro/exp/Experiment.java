/*
 * Holds the fixed settings of one simulation experiment, built either from XML through EasyXML or
 * from explicit values and lists. Both constructors fill the scalar fields and create the Random,
 * seeded when a seed is given. They gather particle classes into a name-keyed map in insertion
 * order plus an array indexed by class index, wrap reactions and properties unmodifiable, and
 * record the first reaction validation problem. Each ends with seal, which makes every particle
 * class's reaction sets read-only. findReactions computes which reactions of a type join two
 * particle classes from those classes' reaction sets once, then serves the set from a
 * per-experiment cache.
 */
package milaro.exp;

import java.awt.Color;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import milaro.Util;
import milaro.exp.Reaction.ReactionType;
import milaro.file.BadExperimentFileException;
import milaro.file.EasyXML;

/**
 * Этот класс содержит все характеристики эксперимента. Эти хар-ки берутся:
 * <ul>
 * <li>из конструктора (из xml-файла и "руками")
 * </ul>
 */
public final class Experiment
{
    /**
     * An empty experiment with zero sizes and timestep, black colour, no seed, and no classes,
     * reactions or properties; empty lists pass the index checks of the direct constructor.
     */
    public static final Experiment NULL = new Experiment("<none>", 0, 0, 0, 0, 0, Color.black, false, 0,
            Collections.<ParticleClass> emptyList(), Collections.<Reaction> emptyList(),
            Collections.<String, String> emptyMap());

    private final String description;
    private final float initialTemperature;
    private final float timestep;

    private final Random random;
    private final int randomSeed;
    private final boolean hasSeed;

    private final float width;
    private final float height;
    private final float depth;
    private final Color color;

    private final Map<String, ParticleClass> particleClasses;
    /**
     * Holds the same classes as particleClasses in the same order, so position i holds the class
     * with index i; seal asserts this.
     */
    private final ParticleClass[] particleClassArray;

    private final List<Reaction> reactions;

    private final Map<String, String> properties;

    /**
     * First problem reported by a reaction, or null when every reaction reports none.
     */
    private final String validationProblem;

    public Experiment(final Reader reader) throws BadExperimentFileException
    {
        this(new EasyXML(reader));
    }

    /**
     * Загрузка эксперимента из xml-файла.
     */
    public Experiment(final EasyXML xml)
    {
        properties = Collections.unmodifiableMap(readProperties(xml));
        description = xml.getString("Description");
        // InitialTemperature is the only value here read with a default, which is 0.
        initialTemperature = xml.getFloat("InitialTemperature", 0);
        timestep = xml.getFloat("TimeStep");
        width = xml.getFloat("Width");
        height = xml.getFloat("Height");
        depth = xml.getFloat("Depth");
        color = xml.getColor("Color");
        String seed = xml.getString("RandomSeed");
        // With an empty RandomSeed text the Random is unseeded and randomSeed stays 0; otherwise
        // the same element is read again as an int, so a seed such as 42 yields the same random
        // sequence on every load.
        if (seed.equals("")) // if randomSeed is an empty String
        {
            hasSeed = false;
            randomSeed = 0;
            random = new Random();
        }
        else // if randomSeed is set to a value
        {
            hasSeed = true;
            randomSeed = xml.getInt("RandomSeed");
            random = new Random(randomSeed);
        }
        // readReactions passes this partly built experiment to each Reaction, so particleClasses
        // and particleClassArray are assigned before it runs.
        particleClasses = Collections.unmodifiableMap(readParticleClasses(xml));
        particleClassArray = particleClasses.values().toArray(new ParticleClass[0]);
        reactions = Collections.unmodifiableList(readReactions(xml));
        // Runs after reactions is assigned, because it iterates that field.
        validationProblem = findValidationProblem();
        // Comes last; after it, ParticleClass.add would throw UnsupportedOperationException on the
        // wrapped sets.
        seal();
    }

    /**
     * Этот конструктор используется для "прямого" создания эксперимента (без
     * xml-файла).
     */
    public Experiment(final String description, final float initialTemperature, final float timestep,
            final float width, final float height, final float depth, final Color color, final boolean hasSeed,
            final int randomSeed, final List<ParticleClass> particleClasses, final List<Reaction> reactions,
            final Map<String, String> properties)
    {
        this.description = description;
        this.initialTemperature = initialTemperature;
        this.timestep = timestep;
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.color = color;
        this.hasSeed = hasSeed;
        this.randomSeed = randomSeed;
        if (hasSeed)
            random = new Random(randomSeed);
        else
            random = new Random();
        // проверка "номеров" частиц
        int idx = 0;
        final Map<String, ParticleClass> pcs = new LinkedHashMap<>();
        // Classes must arrive with indexes 0, 1, 2 and so on in list order; with indexes 0 and 2,
        // the second fails with "must have index 1 and not 2".
        for (final ParticleClass pc : particleClasses)
        {
            if (pc.getIndex() != idx)
                throw new ExperimentInvalidException("ParticleClass " + pc.getName() + " must have index " + idx
                        + " and not " + pc.getIndex());
            ++idx;
            pcs.put(pc.getName(), pc);
        }
        // проверка "номеров" реакций
        idx = 0;
        // Reactions likewise need consecutive indexes from 0, and every reagent must be in pcs;
        // containsValue relies on ParticleClass.equals, which compares index alone.
        for (final Reaction r : reactions)
        {
            if (r.getIndex() != idx)
                throw new ExperimentInvalidException("Reaction " + r.getDescription() + " must have index " + idx
                        + " and not " + r.getIndex());
            for (final ParticleClass pc : r.getReagents())
                if (!pcs.containsValue(pc))
                    throw new ExperimentInvalidException("Reaction " + r.getDescription() + " uses nonexistent particle class "
                            + pc);
            ++idx;
        }
        this.particleClasses = Collections.unmodifiableMap(pcs);
        particleClassArray = pcs.values().toArray(new ParticleClass[0]);
        // The caller's reaction list and properties map are copied before wrapping, so later
        // changes to them are not seen here.
        this.reactions = Collections.unmodifiableList(new ArrayList<>(reactions));
        this.properties = Collections.unmodifiableMap(new HashMap<>(properties));
        validationProblem = findValidationProblem();
        // These loops use the constructor parameters, not the fields. Each class gets fresh,
        // modifiable reaction sets before any reaction's registerReaction is called; clearing also
        // replaces sets that an earlier seal wrapped, and seal below wraps the new ones.
        for (final ParticleClass pc : particleClasses)
            pc.clearReactions();
        for (final Reaction r : reactions)
            r.registerReaction();
        seal();
    }

    /**
     * Returns the first non-null problem in reaction order, or null when there are no reactions or
     * none reports a problem.
     */
    private String findValidationProblem()
    {
        String validationProblem = null;
        for (final Reaction r : this.reactions)
        {
            validationProblem = r.getValidationProblem();
            if (null != validationProblem)
                break;
        }
        return validationProblem;
    }

    /**
     * Wraps each class's reaction sets unmodifiable, skipping sets already wrapped; with
     * assertions enabled, the loop then checks that array position i holds the class with index i.
     */
    private void seal()
    {
        for (final ParticleClass pc : particleClasses.values())
            pc.seal();
        for (int i = 0; i < particleClasses.size(); ++i)
            assert (i == particleClassArray[i].getIndex()) : i;
    }

    public String getDescription()
    {
        return description;
    }

    public float getInitialTemperature()
    {
        return initialTemperature;
    }

    public float getTimestep()
    {
        return timestep;
    }

    public Color getColor()
    {
        return color;
    }

    public float getWidth()
    {
        return width;
    }

    public float getHeight()
    {
        return height;
    }

    public float getDepth()
    {
        return depth;
    }

    public Random getRandom()
    {
        return random;
    }

    public boolean hasRandomSeed()
    {
        return hasSeed;
    }

    public int getRandomSeed()
    {
        return randomSeed;
    }

    public Map<String, ParticleClass> getParticleClasses()
    {
        return particleClasses;
    }

    /**
     * Lookup by exact name; returns null when no class has that name.
     */
    public ParticleClass getParticleClass(final String name)
    {
        return particleClasses.get(name);
    }

    /**
     * Array lookup by index; any index outside 0 to count minus 1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public ParticleClass getParticleClass(final int index)
    {
        return particleClassArray[index];
    }

    public int getParticleClassesCount()
    {
        return particleClasses.size();
    }

    public List<Reaction> getReactions()
    {
        return reactions;
    }

    /**
     * Returns a new modifiable list on each call, in HashMap iteration order.
     */
    public List<String> getKeys()
    {
        return new ArrayList<>(properties.keySet());
    }

    public String getString(final String key)
    {
        return properties.get(key);
    }

    public String getString(final String key, final String defaultValue)
    {
        final String value = properties.get(key);
        return (value == null) ? defaultValue : value;
    }

    /**
     * Only an absent key gives the default. The text 1 gives true; otherwise Boolean.parseBoolean
     * applies, so true in any letter case gives true, while 0 or yes give false.
     */
    public boolean getBoolean(final String key, final boolean defaultValue)
    {
        final String value = properties.get(key);
        if (value == null)
            return defaultValue;
        else if (value.equals("1"))
            return true;
        else
            return Boolean.parseBoolean(value);
    }

    public Map<String, String> getProperties()
    {
        return properties;
    }

    /**
     * A missing key makes getString return null, and Float.parseFloat(null) throws
     * NullPointerException.
     */
    public float getFloat(final String key)
    {
        return Float.parseFloat(getString(key));
    }

    public float getFloat(final String key, final float defaultValue)
    {
        final String value = getString(key);
        return (value == null) ? defaultValue : Float.parseFloat(value);
    }

    /**
     * As with getFloat, only an absent key yields the default; a present value such as 2.5 throws
     * NumberFormatException.
     */
    public int getInt(final String key, final int defaultValue)
    {
        final String value = getString(key);
        return (value == null) ? defaultValue : Integer.parseInt(value);
    }

    /**
     * Первая проблема, найденная при проверке реакций эксперимента. Если все
     * нормально, то null.
     *
     * @return проблемы эксперимента или null
     */
    public String getValidationProblem()
    {
        return validationProblem;
    }

    @Override
    public String toString()
    {
        // Lists classes and reactions through their own toString, then each property as key=value
        // on its own line.
        final StringBuilder buffer = new StringBuilder();
        buffer.append("Experiment{").append(getDescription()).append(": initialTemperature=")
                .append(getInitialTemperature()).append("\n");
        buffer.append("ParticleClasses={");
        for (final ParticleClass pc : getParticleClasses().values())
            buffer.append(pc);
        buffer.append("\n}\nReactions={");
        for (final Reaction r : getReactions())
            buffer.append(r);
        buffer.append("\n}\nProperties={\n");
        for (final String key : properties.keySet())
        {
            buffer.append(key).append('=').append(properties.get(key)).append('\n');
        }
        buffer.append("}}\n");
        return buffer.toString();
    }

    /**
     * Загрузка частиц из xml-файла.
     */
    private Map<String, ParticleClass> readParticleClasses(final EasyXML xml)
    {
        // LinkedHashMap keeps file order; a later class with an existing name replaces the earlier
        // value but keeps its position.
        final Map<String, ParticleClass> pcs = new LinkedHashMap<>();
        final int classCount = xml.getCount("ParticleClass");
        // Returns before enter, so enter and exit are only called when at least one element
        // exists; next is called after each read.
        if (classCount == 0)
            return pcs;
        xml.enter("ParticleClass");
        for (int i = 0; i < classCount; ++i)
        {
            // The loop counter becomes the class index, so indexes run from 0 to count minus 1 in
            // file order, as seal expects.
            final ParticleClass pc = new ParticleClass(i, xml);
            pcs.put(pc.getName(), pc);
            xml.next();
        }
        xml.exit();
        return pcs;
    }

    private List<Reaction> readReactions(final EasyXML xml)
    {
        final List<Reaction> reactions = new ArrayList<>();
        final int reactionCount = xml.getCount("Reaction");
        if (reactionCount == 0)
            return reactions;
        xml.enter("Reaction");
        for (int i = 0; i < reactionCount; ++i)
        {
            // Each Reaction gets its position as index and this experiment, whose particleClasses
            // is already set.
            reactions.add(new Reaction(xml, i, this));
            xml.next();
        }
        xml.exit();
        return reactions;
    }

    /**
     * Загрузка параметров из xml-файла.
     */
    private Map<String, String> readProperties(final EasyXML xml)
    {
        final Map<String, String> properties = new HashMap<>();
        final int propertyCount = xml.getCount("Property");
        if (propertyCount == 0)
            return properties;
        xml.enter("Property");
        for (int i = 0; i < propertyCount; ++i)
        {
            // For a repeated Key, the last Value read wins.
            properties.put(xml.getString("Key"), xml.getString("Value"));
            xml.next();
        }
        xml.exit();
        return properties;
    }

    /**
     * Key for the reaction cache. The two classes are compared by identity and their order
     * matters, so (A,B) and (B,A) are separate entries.
     */
    private static final class ReactionsCacheKey
    {
        final ReactionType type;
        final ParticleClass pc1, pc2;

        ReactionsCacheKey(final ReactionType type, final ParticleClass pc1, final ParticleClass pc2)
        {
            this.type = type;
            this.pc1 = pc1;
            this.pc2 = pc2;
        }

        @Override
        public int hashCode()
        {
            // Packs the type ordinal into bits 0 to 3, pc1's index into bits 8 to 19 and pc2's
            // into bits 20 to 31. For example, ordinal 1 with indexes 2 and 3 gives 0x1 | 0x200 |
            // 0x300000 = 0x300201. Indexes of 4096 or more lose high bits and may collide; equals
            // still tells such keys apart.
            return (type.ordinal() & 0xF) | ((pc1.getIndex() << 8) & 0xFFF00) | ((pc2.getIndex() << 20) & 0xFFF00000);
        }

        @Override
        public boolean equals(final Object obj)
        {
            if (!(obj instanceof ReactionsCacheKey))
                return false;
            final ReactionsCacheKey key = (ReactionsCacheKey) obj;
            // Equal keys hold the same type and the same class objects, so they always produce the
            // same hash.
            return key.type == type && key.pc1 == pc1 && key.pc2 == pc2;
        }

        @Override
        public String toString()
        {
            return type + "(" + pc1.getName() + "+" + pc2.getName() + ")@"
                    + Integer.toHexString(this.hashCode());
        }
    }

    /**
     * Вернуть (кэшированное) множество реакций указанного типа между двумя
     * классами частиц.
     */
    public Set<Reaction> findReactions(final ReactionType type, final ParticleClass pc1, final ParticleClass pc2)
    {
        // A cache hit returns the same unmodifiable set that the first call built.
        Set<Reaction> result;
        final ReactionsCacheKey key = new ReactionsCacheKey(type, pc1, pc2);
        result = reactionsCache.get(key);
        if (result != null)
            return result;
        Set<Reaction> reactions1, reactions2;
        // Transform and Merge intersect both classes' sets of that type, Decay takes pc1's decay
        // set for both sides, and any other type throws.
        if (type == ReactionType.Transform)
        {
            reactions1 = pc1.getTransformReactions();
            reactions2 = pc2.getTransformReactions();
        }
        else if (type == ReactionType.Merge)
        {
            reactions1 = pc1.getMergeReactions();
            reactions2 = pc2.getMergeReactions();
        }
        else if (type == ReactionType.Decay)
        {
            reactions1 = pc1.getDecayReactions();
            reactions2 = reactions1;
        }
        else
            throw new ExperimentInvalidException("unknown ReactionType " + type);
        // For a class paired with itself, an intersection would keep every reaction of this type
        // involving pc1, so only reactions whose two educts are both pc1 are kept.
        if (pc1 == pc2)
        {
            result = new HashSet<>();
            for (final Reaction candidate : reactions1)
            {
                if (candidate.getEduct1() == pc1 && candidate.getEduct2() == pc2)
                    result.add(candidate);
            }
        }
        else
        {
            // Keeps the reactions present in both sets; for example, A's merge set {r1, r2} and
            // B's {r2, r3} give {r2}.
            result = new HashSet<>(reactions1);
            result.retainAll(reactions2); // set intersection
        }
        result = Collections.unmodifiableSet(result);
        // When Util.ASSERTS_ENABLED is set, each reaction in the result is checked to have this
        // type and to join pc1 and pc2 in either order.
        if (Util.ASSERTS_ENABLED)
            for (final Reaction r : result)
            {
                assert (r.getReactionType() == type);
                final ParticleClass pcr1 = r.getEduct1();
                final ParticleClass pcr2 = r.getEduct2();
                assert (pc1 == pcr1 && pc2 == pcr2) || (pc2 == pcr1 && pc1 == pcr2) : "reaction " + r
                        + " for " + pc1 + " and " + pc2;
            }
        // The field initializer creates the cache before either constructor body runs, even though
        // it is declared last; put returns null here because the lookup above missed.
        final Set<Reaction> old = reactionsCache.put(key, result);
        assert old == null;
        return result;
    }

    /** Кэш реакций между парами классов частиц. Не потокобезопасен. */
    private final Map<ReactionsCacheKey, Set<Reaction>> reactionsCache = new HashMap<>();
}
