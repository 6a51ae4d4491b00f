package com.zennotec.ipp.impl.core.project;

import com.zennotec.cp.sys.config.ConfigNode;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

/**
 * Converter for sequence steps that point at commands of CP-SCN.
 *
 * Copies the commands from SCN, creates custom DPs and uses those instead.
 */
public class Converter3_19To3_20 extends AbstractConverter2
{
    private static final int MINOR_VERSION = 20;

    private static final String SCN_FILE = "configuration/singletons/CP-SCN/config.xml";
    private static final String TPRG_FILE = "configuration/singletons/CP-TPRG/config.xml";
    private static final String CAL_FILE = "configuration/singletons/CP-CAL/config.xml";
    private static final String MSGCNTR_FILE = "configuration/singletons/CP-MSGCNTR/config.xml";
    private static final String SRTTMR_FILE = "configuration/singletons/CP-SRTTMR/config.xml";
    private static final String ALARM_FILE = "configuration/singletons/CP-ALARM/config.xml";
    private static final String SCR_FILE = "configuration/always_present/applications/CP-SCR/config.xml";

    private static final String[] CONFIGS = new String[]
    {
        TPRG_FILE,
        CAL_FILE,
        MSGCNTR_FILE,
        SRTTMR_FILE,
        ALARM_FILE,
        SCR_FILE
    };

    private static final String AUTOMATION = "CP-AUTOMATION";
    private static final String COMMANDS = "COMMANDS";
    private static final String DP_COMMANDS = "DP_COMMANDS";
    private static final String COMMAND = "COMMAND";
    private static final String SEQUENCES = "SEQUENCES";
    private static final String SEQUENCE = "SEQUENCE";
    private static final String STEP = "$STEP";
    private static final String DELAY = "$DELAY";
    /**
     * Step values starting with "SEQUENCE.CP-SCN$D.COMMAND" point into SCN. For example,
     * "SEQUENCE.CP-SCN$D.COMMAND3" names SCN's COMMAND3.
     */
    private static final String INCORRECT_SEQUENCE = SEQUENCE + ".CP-SCN$D." +
            COMMAND;
    /**
     * Rewritten steps become "DP_COMMAND.COMMAND" plus the new index, e.g. "DP_COMMAND.COMMAND5".
     */
    private static final String CORRECT_COMMAND = "DP_" + COMMAND + "." + COMMAND;

    private ConfigNode scnNode = null;
    /**
     * Maps an SCN custom DP name, e.g. "DP1000", to its trimmed $ADDR0.
     */
    private Hashtable<String, String> knx = new Hashtable<String, String>();

    protected int getMinorVersion()
    {
        return MINOR_VERSION;
    }

    protected void processPanel(File panel) throws IOException
    {
        // Load SCN config, so we can get the commands within SCN.
        File scnFile = new File(panel, SCN_FILE);
        // SCN must be read before the application configs, because their steps are resolved
        // against it.
        if (scnFile.exists())
        {
            scnNode = ConverterUtil.loadConfigNode(scnFile);

            if (scnNode != null)
            {
                //Create a hashtable of custom DP names in SCN and corresponding KNX address.
                ConfigNode dps = scnNode.getChild("DATA_POINTS");
                int count = dps == null ? 0 : dps.getChildrenCount();

                for (int i = 0; i < count; i++)
                {
                    ConfigNode dpNode = dps.getChildAt(i);

                    String name = dpNode.getName();

                    try
                    {
                        // "DP1000" parses to 1000. Names that do not parse are logged and skipped.
                        int dpNumber = Integer.parseInt(name.substring("DP".length()));

                        if (dpNumber >= 1000)
                        {
                            // A custom DP here must have a String $ADDR0.
                            String strVal = ((String) dpNode.getProperty("$ADDR0")).trim();

                            String ga = strVal;
                            knx.put(dpNode.getName(), ga);
                        }
                    }
                    catch (NumberFormatException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Each config that exists is written back only if a step was removed or relinked.
        for (String config : CONFIGS)
        {
            File configFile = new File(panel, config);
            if (configFile.exists())
            {
                ConfigNode node = ConverterUtil.loadConfigNode(configFile);
                boolean toStore = node != null && processApp(node);

                if (toStore)
                    ConverterUtil.storeConfigNode(node, configFile);
            }
        }
    }

    private boolean processApp(ConfigNode node)
    {
        boolean toStore = false;

        ConfigNode automation = node.getChild(AUTOMATION);
        if (automation != null)
        {
            ConfigNode sequences = automation.getChild(SEQUENCES);
            if (sequences != null)
            {
                int children = sequences.getChildrenCount();
                for (int i = 0; i < children; i++)
                {
                    ConfigNode sequence = sequences.getChildAt(i);

                    if (sequence != null)
                    {
                        if (sequence.getName().startsWith(SEQUENCE))
                        {
                            // Record the steps to be removed, cannot remove while iterating.
                            List<String> toRemove = new LinkedList<String>();

                            // Steps are relinked in place with put on an existing key. That does
                            // not change the table's structure, so the iteration continues.
                            // Removals wait for reorderSteps.
                            Hashtable<String, Object> properties = sequence.getProperties();

                            if (properties != null)
                            {
                                for (String key : properties.keySet())
                                {
                                    if (key.startsWith(STEP))
                                    {
                                        // "$STEP3" gives "3", which also names the matching
                                        // "$DELAY3".
                                        String stepIndex = key.substring(STEP.
                                                length());

                                        String value = (String) properties.get(key);

                                        if (value != null && value.startsWith(INCORRECT_SEQUENCE))
                                        {
                                            if (scnNode == null)
                                            {
                                                // No SCN config, so just remove it!
                                                toRemove.add(key);
                                                toRemove.add(DELAY + stepIndex);
                                            }
                                            else
                                            {
                                                // The command index, e.g. "3" for a value ending in
                                                // "COMMAND3".
                                                String index = value.substring(
                                                        INCORRECT_SEQUENCE.
                                                        length());
                                                ConfigNode commandNode =
                                                        getOriginalCommand(
                                                                index);

                                                if (commandNode == null)
                                                {
                                                    // Didn't find node, just remove it.
                                                    toRemove.add(key);
                                                    toRemove.add(DELAY + stepIndex);
                                                }
                                                else
                                                {
                                                    // Create the new command and link.
                                                    String newIndex =
                                                            createCommand(
                                                            commandNode,
                                                            automation,
                                                            node);

                                                    properties.put(key,
                                                            CORRECT_COMMAND +
                                                            newIndex);
                                                }
                                            }

                                            // Both removal and relinking make the file need
                                            // storing.
                                            toStore = true;
                                        }
                                    }
                                }

                                // Runs once per sequence, after iteration, because it removes keys
                                // and renumbers steps.
                                reorderSteps(toRemove, sequence);
                            }
                        }
                    }
                }
            }
        }


        return toStore;
    }

    /**
     * Linear search for COMMAND<index> in SCN's DP_COMMANDS. Returns null when any level is
     * missing.
     */
    private ConfigNode getOriginalCommand(String commandIndex)
    {
        ConfigNode automation = scnNode.getChild(AUTOMATION);
        if (automation != null)
        {
            ConfigNode commands = automation.getChild(COMMANDS);
            if (commands != null)
            {
                ConfigNode dpCommands = commands.getChild(DP_COMMANDS);
                if (dpCommands != null)
                {
                    int children = dpCommands.getChildrenCount();
                    for (int i = 0; i < children; i++)
                    {
                        ConfigNode command = dpCommands.getChildAt(i);
                        if (command != null)
                            if (command.getName().equals(COMMAND + commandIndex))
                                return command;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Copies an SCN command into this application's DP_COMMANDS and returns its new index as a
     * string. Only the first $DP key met in Hashtable order is remapped; the Hashtable defines no
     * fixed order. Other properties are copied as they are.
     */
    private String createCommand(ConfigNode originalNode, ConfigNode automation,
            ConfigNode rootNode)
    {
        String oldDpNumber = null;
        String newDpNumber = null;
        // First handle the DP that is included in the command.
        Hashtable<String, Object> properties = originalNode.getProperties();
        for (String key : properties.keySet())
        {
            //Look for the first $DP entry in node.
            if (!key.startsWith("$DP"))
                continue;
            // A non-custom DP has no address entry and is kept as it is.
            if (knx.get(key.substring(1)) == null)
                break;

            // Get data point configuration node.
            ConfigNode dataPoints = rootNode.getChild("DATA_POINTS");
            // If none, create it.
            if (dataPoints == null)
            {
                dataPoints = new ConfigNode();
                dataPoints.setName("DATA_POINTS");
                rootNode.addChild(dataPoints);
            }

            // Create new DP, or find an existing one with the same address.
            ConfigNode node = createNewDP(knx.get(key.substring(1)), dataPoints);

            // If we found the same DP, it won't be added again
            if (dataPoints.getChild(node.getName()) == null)
                dataPoints.addChild(node);

            // Record the old and new value of this DP.
            oldDpNumber = key;
            // The "$" prefix is kept so the name matches the property key form.
            newDpNumber = "$" + node.getName();

            // Done with this loop.
            break;
        }

        ConfigNode commands = automation.getChild(COMMANDS);
        if (commands == null)
        {
            commands = new ConfigNode();
            commands.setName(COMMANDS);
            automation.addChild(commands);
        }

        ConfigNode dpCommands = commands.getChild(DP_COMMANDS);
        if (dpCommands == null)
        {
            dpCommands = new ConfigNode();
            dpCommands.setName(DP_COMMANDS);
            commands.addChild(dpCommands);
        }

        // Need to create the command, find the first unused entry
        int currentIndex = 0;
        ConfigNode commandNode = null;

        // Keep looking for index position, until we find a blank.
        while ((commandNode = dpCommands.getChild(COMMAND + currentIndex)) !=
                null)
        {
            currentIndex++;
        }

        // Now we have the index for the new command, copy the old command node
        // into the new command.
        commandNode = new ConfigNode();
        originalNode.copyTo(commandNode);
        commandNode.setName(COMMAND + currentIndex);

        // Now route the first DP in the node.
        if (newDpNumber != null)
        {
            // Only the key changes and the value is kept, e.g. "$DP1000" becomes "$DP1001".
            Object value = commandNode.getProperty(oldDpNumber);
            commandNode.remove(oldDpNumber);
            commandNode.setProperty(newDpNumber, value);
        }

        dpCommands.addChild(commandNode);

        return Integer.toString(currentIndex);
    }

    /**
     * Commands with the same address share one DP. If none exists, a new DP takes the first free
     * number from 1000 up and is returned without being added.
     */
    private ConfigNode createNewDP(String ga, ConfigNode dataPoints)
    {
        int count = dataPoints.getChildrenCount();
        for (int i = 0; i < count; i++)
        {
            ConfigNode node = dataPoints.getChildAt(i);

            String name = node.getName();

            try
            {
                // Find entry that is matching as long as it is a custom DP.
                int dpNumber = Integer.parseInt(name.substring("DP".length()));

                if (dpNumber >= 1000)
                {
                    String _ga = (String) node.getProperty("$ADDR0");
                    if (ga.equals(_ga))
                        return node;
                }
            }
            catch (NumberFormatException e)
            {
                e.printStackTrace();
            }
        }

        // Find the first unused index.
        int current = 1000;
        while ((dataPoints.getChild("DP" + current)) != null)
        {
            current++;
        }

        ConfigNode node = new ConfigNode();
        node.setName("DP" + current);

        node.setProperty("$ADDR0", ga);

        return node;
    }

    private void reorderSteps(List<String> toRemove, ConfigNode seqNode)
    {
        // Nothing to remove, so done.
        if (toRemove.size() == 0)
            return;

        // This assumes the sequence holds only $STEP/$DELAY pairs and is computed before removal.
        // For example, 8 properties give steps 0 to 3.
        int maxStep = (seqNode.getProperties().size() / 2) - 1;

        // Remove the steps
        for (String key : toRemove)
        {
            seqNode.remove(key);
        }

        int currentIndex = 0;
        int toSetIndex = -1;

        // Closes gaps: the first missing step becomes the target, and each later run of present
        // steps is shifted down into it.
        while (currentIndex <= maxStep)
        {
            // Check the current index still has a step value.
            if (seqNode.getProperty(STEP + currentIndex) != null)
            {
                // This will be populated when we encountered a missing entry previously.
                if (toSetIndex != -1)
                {
                    // Example: with step 1 removed from steps 0 to 3, target 1 receives steps 2
                    // and 3. The count is 2, the target becomes 3 and the scan resumes at 4.
                    int count = shiftSteps(seqNode, toSetIndex, currentIndex,
                            maxStep);
                    // move to where the new properties should be inserted next.
                    toSetIndex = toSetIndex + count;

                    // move the current index to after the last spot we just looked at.
                    currentIndex = currentIndex + count;
                    continue;
                }
            }
            else
            {
                // Existing step is not there, if we haven't found one before, use this one.
                if (toSetIndex == -1)
                    toSetIndex = currentIndex;
            }

            currentIndex++;
        }
    }

    /**
     * Moves consecutive steps and their delays, starting at startIndex, down to positionIndex. It
     * stops at the first missing step and returns how many it moved.
     */
    private int shiftSteps(ConfigNode seqNode, int positionIndex, int startIndex,
            int endIndex)
    {
        int count = 0;
        for (int i = startIndex; i <= endIndex; i++)
        {
            Object step = seqNode.getProperty(STEP + i);
            if (step != null)
            {
                seqNode.setProperty(STEP + positionIndex, step);

                seqNode.remove(STEP + i);

                Object delay = seqNode.getProperty(DELAY + i);
                seqNode.setProperty(DELAY + positionIndex, delay);
                seqNode.remove(DELAY + i);

                positionIndex++;
                count++;
            }
            else
            {
                // No more steps to insert, so we are done.
                return count;
            }
        }

        // No more to shift, return count.
        return count;
    }
}
