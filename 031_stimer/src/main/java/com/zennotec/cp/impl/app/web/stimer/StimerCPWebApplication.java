package com.zennotec.cp.impl.app.web.stimer;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.Logger;
import com.zennotec.cp.app.web.SessionHandler;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.app.web.WebProperty;
import com.zennotec.cp.sys.config.ConfigNode;

import org.welnetra.services.wgui.WCheckBox;
import org.welnetra.services.wgui.WComboBox;
import org.welnetra.services.wgui.WComponent;
import org.welnetra.services.wgui.WInput;
import org.welnetra.services.wgui.WTextField;
import org.welnetra.services.wgui.event.ActionEvent;
import org.welnetra.services.wgui.event.ActionListener;
import org.welnetra.services.wgui.event.ChangeEvent;
import org.welnetra.services.wgui.event.WebEvent;
import org.welnetra.services.wgui.lw.LWButton;
import org.welnetra.services.wgui.validator.ValidationException;

/**
 * Classe d'applicacao web para configuracao do stimer. Estende {@link com.zennotec.cp.app.web.BaseWebApplication} e
 * configura o stimer.
 */
public class StimerCPWebApplication extends BaseWebApplication implements ActionListener {
    /** Root do stimer. */
    public static final String TIMER = "TIMER";
    /** nome. */
    public static final String TIMER_NAME = "NAME";
    // COMBO
    /**
     * combo box de tons de chamada.
     */
    private WComboBox ringToneComboBox;
    /**
     * campo de texto de duracao do toque.
     */
    private WTextField ringDurationTextField;
    /**
     * campo de texto de volume default.
     */
    private WTextField defaultVolTextField;
    /**
     * campo para o nome do stimer.
     */
    private WTextField nameTextField;
    /**
     * campo de texto de tempo padrao.
     */
    private WTextField defaultTimeTextField;
    /**
     * checkbox de persistencia.
     */
    private WCheckBox timeRetainCheckBox;
    /**
     * combo de lista de stimer.
     */
    private WComboBox stimerList;
    /**
     * botao de adicao de item.
     */
    private LWButton addButton;
    /**
     * botao de remocao de item.
     */
    private LWButton removeButton;
    /**
     * vetor com as componentes da sub-arvore do stimer. Utilizado para habilitar ou nao estas componentes em momentos
     * convenientes.
     */
    private WInput subNodeComponents[];
    /**
     * arvore temporaria de stimer.
     */
    private ConfigNode tmpNode;
    /**
     * range minimo de stimer.
     */
    private int min = 1;
    /**
     * range maximo de stimer.
     */
    private int max = 5;

    /*
     * (non-Javadoc)
     * 
     * @see com.zennotec.cp.app.web.BaseWebApplication#initComponents(java.lang.String, java.lang.String)
     */
    public void initComponents(String appType, String wid) {
        try {
            ringToneComboBox = new WComboBox(startIndex + 1, wid);
            WebProperty webProperty = new WebProperty("RINGTONE", "");
            // Sound entries use ids from startIndex + 101. The refresh on SHELL_INITED rebuilds
            // the list at the same offset.
            initSoundListComboBox(ringToneComboBox, startIndex + 101);
            addComponent(ringToneComboBox, webProperty);

            ringDurationTextField = new WTextField(startIndex + 5, wid);
            ringDurationTextField.setTooltip("[1..120]");
            // Default 5, accepted range 1..120, matching the tooltip.
            initIntegerComponent("RING_DURATION", new Integer(5), 1, 120, ringDurationTextField);

            defaultVolTextField = new WTextField(startIndex + 6, wid);
            defaultVolTextField.setTooltip("[0..100%]");
            // Default 50, accepted range 0..100, matching the tooltip.
            initIntegerComponent("DEFAULT_VOL", new Integer(50), 0, 100, defaultVolTextField);

            userLevelComboBox = new WComboBox(startIndex + 7, wid);
            initUserLevelComboBox(userLevelComboBox, startIndex + 9);

            // stimer
            stimerList = new WComboBox(startIndex + 94, wid);
            // The list is filled by initList from the temporary tree, so its own value is never
            // written back.
            webProperty = initTextComponent("STIMER_LIST", "", stimerList);
            stimerList.setAutoUpdate(true);
            // seta como nao mais estes valores serem repassados pro config
            // service, uma vez que sera utilizado do config service somente para
            // as informacoes obtidas no initlist
            // PS: gambiarra
            webProperty.setRealProperty(false);
            // os subcomponents
            nameTextField = new WTextField(startIndex + 18, wid);
            // Marked as locale so the character limit check applies to the name.
            webProperty = initTextComponent(TIMER_NAME, "", nameTextField);
            // real property setada como false
            webProperty.setRealProperty(false);
            // seta como locale pra ser utilizado na checagem dos limites de
            // caracter
            webProperty.setLocaleProperty(true);

            defaultTimeTextField = new WTextField(startIndex + 19, wid);
            // Like the name and retain fields, this value lives per stimer in tmpNode, so it is
            // not sent straight to the config service.
            webProperty = initIntegerComponent("DEFAULT_TIME", new Integer(0), 0, 5999, defaultTimeTextField);
            // real property setada como false
            webProperty.setRealProperty(false);

            timeRetainCheckBox = new WCheckBox(startIndex + 20, wid);
            // real property setado como false
            webProperty = initComponent("TIME_RETAIN", Boolean.TRUE, timeRetainCheckBox);
            webProperty.setRealProperty(false);
            // botao de add
            addButton = new LWButton(startIndex + 95, wid);
            addButton.setResourceType(resourceType);
            addButton.setText("$add_button_label");
            addButton.addActionListener(this);

            // botao de remove
            removeButton = new LWButton(startIndex + 96, wid);
            removeButton.setResourceType(resourceType);
            removeButton.setText("$remove_button_label");
            removeButton.addActionListener(this);

            // These fields are enabled, disabled and loaded together as the per-stimer fields.
            subNodeComponents = new WInput[] { nameTextField, defaultTimeTextField, timeRetainCheckBox };

        } catch (ValidationException ex) {
            ex.printStackTrace();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zennotec.cp.app.web.BaseWebApplication#updateDependentComponents()
     */
    public void updateDependentComponents() {
        // cria uma arvore temporaria para a priori nao utilizar
        // o config service. Qualquer modificacao sera feita na
        // arvore temporaria. Apenas no submit os elementos serao
        // incluidos na arvore de configuracao
        tmpNode = createTempConfig(ROOT_PATH, TIMER, min);
        // atualiza a combobox de stimer de acordo com a
        // informacao da arvore de configuracao
        initList(startIndex + 30, stimerList, min, TIMER, tmpNode);
        // habilita as componentes dos subnodes de acordo com a numero de
        // elementos
        if (tmpNode.getChildrenCount() > 0) {
            // The name, time and retain fields edit one stimer node, so they are enabled only when
            // at least one exists, and the first index (min) is then selected.
            setEnabledSubComponents(subNodeComponents, true, null);
            // seleciona os valores correspondentes ao primeiro
            // elemento do combo de stimer
            selectListItem(stimerList, TIMER, min + "", tmpNode, subNodeComponents, null);
        } else {
            // With no stimer there is no node to write to, so the fields are disabled.
            setEnabledSubComponents(subNodeComponents, false, null);
        }
        WebAppActivator.notifyChannel();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zennotec.cp.app.web.BaseWebApplication#stateChanged(org.welnetra.services.wgui.event.ChangeEvent)
     */
    public void stateChanged(ChangeEvent e) {
        // Events from an invalid session return before any cast or tree access.
        if (!SessionHandler.isValidSession(e)) {
            if (com.zennotec.cp.app.web.Logger.isDebugOn()) {
                System.out.println("Event from invalid session. Skip.");
            }
            return;
        }
        WInput source = (WInput) ((WebEvent) e).getWComponent();
        String sessionId = ((WebEvent) e).getSessionId();
        // The base class handles the event first. The temporary tree is updated afterwards.
        super.stateChanged(e);
        try {
            if (source == stimerList) {
                String value = e.getValue();
                // Selecting another stimer reloads the field values from child TIMER plus the
                // selected index.
                updateSubComponents(stimerList, tmpNode.getChild(TIMER + value), subNodeComponents, sessionId);
            } else if (isArrayContains(source, subNodeComponents)) {
                // Which child a field edit belongs to comes from the stimer currently selected in
                // the combo for this session, not from the field itself.
                String value = getFormValue(stimerList, sessionId);
                // seta o valor da componente que disparou o evento com o
                // valor novo utilizando o path do valor selecionado no
                // combo
                updateSubComponentValue(TIMER, value, tmpNode, source, e.getValue(), sessionId);
            }
        } catch (Exception ex) {
            WebAppActivator.notifyChannel();
            Logger.error("", ex);
        }
        WebAppActivator.notifyChannel();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zennotec.cp.app.web.BaseWebApplication#actionPerformed(org.welnetra.services.wgui.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        if (!SessionHandler.isValidSession(e)) {
            if (Logger.isDebugOn()) {
                System.out.println("Event from invalid session. Skip.");
            }
            return;
        }
        super.actionPerformed(e);
        WComponent source = ((WebEvent) e).getWComponent();
        String sessionId = ((WebEvent) e).getSessionId();
        if (Logger.isDebugOn()) {
            System.out.println("**** ACTION EVENT FROM " + source.getComponentId() + " id: " + ((WebEvent) e).getID() + " sId: " + sessionId);
        }
        if (source == addButton) {
            // The next index is min plus the current count, so stimers must stay numbered without
            // gaps from min. With min 1 and max 5, an empty list adds index 1, four stimers add
            // index 5, and a fifth add gives 6 and shows error 4, so at most five exist.
            int next_index = (min + tmpNode.getChildrenCount());
            // verifica se o index a ser adicionado pertence ao range valido
            if (next_index <= max) {
                // se o index estiver compreendido no range, adiciona o
                // stimer na lista e atualiza a arvore temporaria
                addListItem(startIndex + 30, stimerList, TIMER, next_index, tmpNode, subNodeComponents, sessionId);
            } else {
                // se o numero de stimer configurado ultrapassou o
                // maximo estipulado, apresenta o erro de limite maximo
                showErrorMsg(MAX_REACHED_ERROR_CODE);
            }
        } else if (source == removeButton) {
            int cur_size = tmpNode.getChildrenCount();
            if (cur_size > 0) {
                String cur_value = getFormValue(stimerList, sessionId);
                // The combo value is the stimer index as text, the same suffix used to build child
                // names such as "TIMER3".
                int value = Integer.parseInt(cur_value);
                // somente o ultimo item da lista pode ser removido
                if (cur_size == value) {
                    removeListItem(stimerList, TIMER, value, tmpNode, subNodeComponents, sessionId);
                } else {
                    showErrorMsg(CAN_NOT_REMOVE_ERROR_CODE);
                }
            }
        }
        WebAppActivator.notifyChannel();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zennotec.cp.app.web.BaseWebApplication#handleSubmit(com.zennotec.cp.sys.config.ConfigNode)
     */
    protected void handleSubmit(ConfigNode root) {
        // The temporary subtree is written to configuration only here. Until submit, adds, removes
        // and field edits touch only tmpNode.
        handleSubmitListSubNodes(tmpNode, ROOT_PATH, TIMER);
        // modifica o valor do timer_count
        root.setProperty("TIMER_COUNT", new Byte(tmpNode.getChildrenCount() + ""));
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zennotec.cp.app.web.BaseWebApplication#releaseComponents()
     */
    protected void releaseComponents() {
        super.releaseComponents();
        // The null checks let release run even when the buttons were never created.
        if (addButton != null) {
            addButton.release();
        }
        if (removeButton != null) {
            removeButton.release();
        }
        if (tmpNode != null) {
            // Dropping the tree discards unsubmitted edits. updateDependentComponents builds a new
            // one.
            tmpNode = null;
        }
    }

    /**
     * DEFAULT_TIME passes through unchanged. Every other property returns null.
     */
    protected String formatComponentValue(String property, String value) {
        if (property.equals("DEFAULT_TIME")) {
            return value;
        }
        return null;
    }

    protected String formatPropertyValue(String property, String value) {
        if (property.equals("DEFAULT_TIME")) {
            return value;
        }
        return null;
    }

    protected String[] getAdditionalConfigTopic() {
        // Besides its own topic, this application listens for these two. Only SHELL_INITED is
        // handled here; the other goes to the base class.
        return new String[] { SHELL_INITED, CP_PIN_CONFIG };
    }

    protected void additionalConfigurationUpadated(String tmpic) {
        if (tmpic.equals(SHELL_INITED)) {
            updateSoundListComboBox(ringToneComboBox, startIndex + 101);
        } else {
            super.additionalConfigurationUpadated(tmpic);
        }
    }
}
