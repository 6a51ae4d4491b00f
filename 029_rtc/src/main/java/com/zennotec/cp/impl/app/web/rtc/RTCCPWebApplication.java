/*
 * Builds and keeps up a web form for the settings of a heating and cooling controller.
 * initComponents creates each check box, text field and combo box, binds it to a property key with
 * a default value and integer bounds, and then calls WebAppActivator.notifyChannel.
 * updateDependentComponents reads controller configuration values and current form values, then
 * enables or disables each control whose setting only matters for a certain control type, control
 * mode, setpoint scheme or fan stage count. stateChanged re-applies, for one session, only the
 * rules that depend on another control of this same form. The component fields are shared by all
 * three methods, so initComponents must run before the other two.
 */
package com.zennotec.cp.impl.app.web.rtc;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.Logger;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.app.web.WebProperty;

import org.welnetra.services.wgui.WCheckBox;
import org.welnetra.services.wgui.WComboBox;
import org.welnetra.services.wgui.WComponent;
import org.welnetra.services.wgui.WSelect;
import org.welnetra.services.wgui.WTextField;
import org.welnetra.services.wgui.event.ChangeEvent;
import org.welnetra.services.wgui.validator.ValidationException;

/**
 * Keeps one field per form control so that all three methods work on the same component objects.
 * stateChanged depends on this, because it finds the changed control by comparing references with
 * these fields. Every component id is startIndex plus a fixed offset, and the same webInstanceId
 * goes to every constructor.
 */
public class RTCCPWebApplication extends BaseWebApplication {

   //Test region
	
	  private WCheckBox partyModeCheckBox ;
	  /**
	   * Second half of the party time pair: partyModeCheckBox is registered under PARTY_TIME_CHECK
	   * as a control check box, and this field under PARTY_TIME as a control input with bounds 1
	   * to 720.
	   */
	  private WTextField party_timeTextField ;
	  
	// rtcc region

	  private WComboBox tempDysplaySensorComboBox;
	  /**
	   * updateDependentComponents never passes tempDysplaySensorComboBox, tempDysplayAdjComboBox,
	   * tempDysplayUnitComboBox, mode_resetComboBox or send_act_tempComboBox to setEnabled, and
	   * stateChanged has no branch for them, so no rule in this class changes their enabled state.
	   */
	  private WComboBox tempDysplayAdjComboBox;
	  private WComboBox tempDysplayUnitComboBox;
	  private WComboBox mode_resetComboBox ;
	  private WComboBox send_act_tempComboBox;
	  /**
	   * SHADE is the only condition for shade_valueTextField, both in the full pass of
	   * updateDependentComponents and in the per-session branch of stateChanged, which reads the
	   * box's value as the string "true".
	   */
	  private WCheckBox shadeCheckBox ;
	  private WTextField shade_valueTextField ;
	  /**
	   * MSM_OFFSET has no enabling rule. Its bounds of -128 to 127 are exactly the range of a Java
	   * byte, as are those of EXT_OFFSET.
	   */
	  private WTextField msmOffsetTextField ;
	  private WTextField msm_emphTextField ;
	  private WTextField ext_offsetTextField ;
	  private WTextField ext_temp_minTextField ;
	  /**
	   * Value read as SETP_CYL. It alone decides whether setp_cyl_timeTextField is enabled, in
	   * updateDependentComponents and again in stateChanged when this box changes.
	   */
	  private WCheckBox setp_cylCheckBox ;
	  private WTextField setp_cyl_timeTextField ;
	  /**
	   * BASE_SETP_HEAT belongs to the fields used when BASE_SETP_SELECT is 1, and is enabled only
	   * when CNTRL_MODE is also not 2.
	   */
	  private WTextField base_setp_heatTextField ;
	  private WComboBox dec_heat_standbyComboBox ;
	  private WComboBox dec_heat_nightComboBox ;
	  private WTextField setp_frostTextField ;
	  private WComboBox rng_heat_coolComboBox ;
	  private WTextField base_setp_coolTextField ;
	  private WComboBox inc_cool_standbyComboBox ;
	  private WComboBox inc_cool_nightComboBox ;
	  /**
	   * Control check box for setp_heatTextField. While it is selected, updateDependentComponents
	   * keeps the text field disabled even when the SETP_HEAT condition holds. The box itself uses
	   * that same condition.
	   */
	  private WCheckBox setp_heatCheckBox ; 
	  private WTextField setp_heatTextField ;
	  private WTextField setp_heat_comfTextField ;
	  private WTextField setp_heat_standbyTextField ;
	  private WTextField setp_heat_nightTextField ;
	  private WTextField setp_frost_dwnlTextField ;
	  /**
	   * RNG_INSENS is enabled only for CNTRL_MODE 3 with BASE_SETP_SELECT 2. It mirrors
	   * rng_heat_coolComboBox, which needs CNTRL_MODE 3 with BASE_SETP_SELECT 1, so at most one of
	   * the two is enabled at a time.
	   */
	  private WComboBox rng_insensComboBox ;
	  private WTextField setp_cool_comfTextField ;
	  private WTextField setp_cool_standbyTextField ;
	  private WTextField setp_cool_nightTextField ;
	  /**
	   * Control check box for setp_heat_indvlTextField, handled like setp_heatCheckBox: the box
	   * follows the SETP_HEAT_INDVL condition, and the text field also needs the box to be clear.
	   */
	  private WCheckBox setp_heat_indvlCheckBox ;
	  private WTextField setp_heat_indvlTextField ;
	  /**
	   * A SETP_RANGE value of 1 disables both setp_minComboBox and setp_maxComboBox; any other
	   * value, 2 to 5, enables both. stateChanged applies the same rule at once when this box
	   * changes.
	   */
	  private WComboBox setpRangeComboBox;
	  private WComboBox setp_minComboBox ;
	  private WComboBox setp_maxComboBox ;
	  /**
	   * SETP_BHV and RESET_ONS_OP (resetOnsComboBox) each offer two options, default to 1, and
	   * have no enabling rule.
	   */
	  private WComboBox setp_bhvComboBox ;
	  private WComboBox resetOnsComboBox ;
	  private WComboBox hysteresisComboBox ;
	  private WComboBox heat2StepCyclyComboBox ;
	  private WComboBox heat2StepModeComboBox ;

      
	  //Heat hysteresis
      private WComboBox heat_2step_hystComboBox;
      //Heat 2 step cycle
      private WComboBox heat_2step_cyclComboBox ;
      //Heat mode select
      private WComboBox heat_2step_modeComboBox ;
      //Heat PWM cycles per hour (3 - 30)
      private WTextField heat_pwm_cyclTextField ;
      //Heat minimum pulse duration (0 - 100)
      private WTextField heat_pwm_minTextField ;
      //Heat maximum pulse duration (70-100)
      private WTextField heat_pwm_maxTextField ;
      //Heat mode select
      private WComboBox heat_pwm_modeComboBox;
      //Heat minimum output (0% - 30%)
      private WTextField heat_cont_minTextField ;
      //Heat maximum output (70% - 100%)
      private WTextField heat_cont_maxTextField ;
      //Heat send interval (1min - 20min)
      private WTextField heat_cont_sendTextField ;
      //Heat proportional cycle
      private WComboBox heat_cont_cyclComboBox ;
      //Heat mode select
      private WComboBox heat_cont_modeComboBox ;
      //Heatfan minimum output (0% - 30%)
      private WTextField heat_fan_minTextField ;
      //heatfan maximum output (70% - 100%)
      private WTextField heat_fan_maxTextField ;
      //Heatfan send interval (1min - 20min)
      private WTextField heat_fan_sendTextField ;
      //Heatfan proportional cycle
      private WComboBox heat_fan_cyclComboBox ;
      //Heat mode select
      private WComboBox heat_fan_modeComboBox ;
      //fan threshold
      private WTextField heat_fan_thres1TextField ;
      /**
       * Heat fan thresholds 2 to 5 depend on HEAT_FAN_STAGES. Threshold n is enabled when the
       * stage count is at least n, threshold 5 only when it equals 5, and threshold 1 always. With
       * the fallback of 3 passed for HEAT_FAN_STAGES, thresholds 1 to 3 are enabled and 4 and 5
       * disabled.
       */
      private WTextField heat_fan_thres2TextField ;
      private WTextField heat_fan_thres3TextField ;
      private WTextField heat_fan_thres4TextField ;
      private WTextField heat_fan_thres5TextField ;
      //Manual heatfan behavior
      private WComboBox heat_fan_man_bhvrComboBox ;
      //Heatfan off with 0% input
      private WComboBox heat_fan_man_offComboBox ;
      //Additional Heat setpoint for external control (0-127(*0.5(C)/1(F)))
      private WTextField add_heat_setpTextField ;
      //Hysteresis
      private WComboBox add_heat_hystComboBox ;
      //Cycle length
      private WComboBox add_heat_cyclComboBox ;
      //Mode select
      private WComboBox add_heat_modeComboBox ;
      //Cool hysteresis
      private WComboBox cool_2step_hystComboBox ;
      //Cool 2 step cycle (#)
      private WComboBox cool_2step_cyclComboBox ;
      //Cool mode select(1:NC; 2:NO)
      private WComboBox cool_2step_modeComboBox ;
      //Cool pwm cycle per hour (3 - 30) 
      private WTextField cool_pwm_cyclTextField ;
      //Cool minimum pulse duration (0 - 100)
      private WTextField cool_pwm_minTextField ;
      //Cool maximum pulse duration (70-100)
      private WTextField cool_pwm_maxTextField ;
      //Cool mode select(1:NC; 2:NO)
      private WComboBox cool_pwm_modeComboBox ;
      //Cool minimum output (0% - 30%)
      private WTextField cool_cont_minTextField ;
      //Cool maximum output (70% - 100%)
      private WTextField cool_cont_maxTextField  ;
      //Cool send interval (1min - 20min)
      private WTextField cool_cont_sendTextField ;
      //Cool proportional cycle
      private WComboBox cool_cont_cyclComboBox ;
      //Cool mode select(1:NC; 2:NO)
      private WComboBox cool_cont_modeComboBox ;
      //Coolfan minimum output (0% - 30%)
      private WTextField cool_fan_minTextField ;
      //Coolfan maximum output (70% - 100%)
      private WTextField cool_fan_maxTextField ;
      //Coolfan send interval (1min - 20min)
      private WTextField cool_fan_sendTextField ;
      //Coolfan proportional cycle
      private WComboBox cool_fan_cyclComboBox ;
      //Cool mode select(1:NC; 2:NO)
      private WComboBox cool_fan_modeComboBox  ;
      //coolfan threshold
      private WTextField cool_fan_thres1TextField  ;
      /**
       * Cooling counterparts of the heat fan thresholds, driven by COOL_FAN_STAGES with the same
       * rule. For example, a stage count of 4 enables thresholds 1 to 4 and leaves threshold 5
       * disabled, because that one needs exactly 5.
       */
      private WTextField cool_fan_thres2TextField  ;
      private WTextField cool_fan_thres3TextField  ;
      private WTextField cool_fan_thres4TextField  ;
      private WTextField cool_fan_thres5TextField  ;
      //Manual coolfan behavior
      private WComboBox cool_fan_man_bhvrComboBox ;
      //Coolfan off with 0% input
      private WComboBox cool_fan_man_offComboBox ;
      //Additional cool setpoint for external control (0-127(*0.5(C)/1(F)))
      private WTextField add_cool_setpTextField  ;
      //Hysteresis
      private WComboBox add_cool_hystComboBox ;
      //Cycle length
      private WComboBox add_cool_cyclComboBox ;
      //Mode select(1:NC; 2:NO)
      private WComboBox add_cool_modeComboBox ;
	  /**
	   * Value read as ACT_TEMP_CYL. It gates act_temp_cyl_timeTextField in
	   * updateDependentComponents and in its own branch of stateChanged.
	   */
	  private WCheckBox act_temp_cylCheckBox ;
	  private WTextField act_temp_cyl_timeTextField ;
	  /**
	   * Enabled when MSM_TEMP is not 1. Its own value then enables msm_ext_bhvrTextField whenever
	   * it is not 1, so the two controls form a chain of dependent settings.
	   */
	  private WComboBox msm_ext_wdComboBox ;
	  /**
	   * MSM_EXT_BHVR is enabled only when MSM_EXT_WD differs from 1. stateChanged updates it at
	   * once when msm_ext_wdComboBox changes.
	   */
	  private WTextField msm_ext_bhvrTextField ;
	  
	 /**
	  * Creates the controls in a fixed order. For each one it calls an init method with the
	  * property key, default and bounds; combo boxes first get their options from a resource key
	  * that starts with $. The whole body is one try block. If a ValidationException is thrown,
	  * the controls after the failing one stay null, notifyChannel is not reached, and the error
	  * is only logged. appType is not read here.
	  */
	 public void initComponents(String appType, String webInstanceId) {
		try {
			
			
			// Test
			
			partyModeCheckBox = new WCheckBox(startIndex+1, webInstanceId);
			// setControlCheckBox(true) flags this WebProperty. The same flag is set on
			// SETP_HEAT_CHECK and SETP_HEAT_INDVL_CHECK, and each of these boxes is created just
			// before a text field whose property gets setControlInput(true).
			WebProperty partyModeCheckWeb = initTextComponent("PARTY_TIME_CHECK", Boolean.FALSE, partyModeCheckBox);
			partyModeCheckWeb.setControlCheckBox(true);
			
			party_timeTextField = new WTextField(startIndex+2, webInstanceId);
			party_timeTextField.setTooltip("[1..720]");
			// PARTY_TIME is the only numeric default here given as an Integer rather than a Byte.
			// Its upper bound of 720 is above 127, the largest byte value.
			WebProperty party_timeWeb = initIntegerComponent("PARTY_TIME", new Integer(60), 1, 720, party_timeTextField);
			party_timeWeb.setControlInput(true);

			//temp_dysp_sen(1..4)
			tempDysplaySensorComboBox = new WComboBox(startIndex+3, webInstanceId);
			// The box takes +3 and its four options are numbered from +4. The next control starts
			// at +8, which leaves +4 to +7 to the options. The same spacing rule holds for most
			// combo boxes below.
			createComboboxItems(tempDysplaySensorComboBox, resourceType, startIndex+4, webInstanceId, "$temp_dysp_sen_option", 1, 4);
			// Default Byte 1 is the first option. The same bounds, 1 to 4, are passed to
			// createComboboxItems and to initIntegerComponent.
			initIntegerComponent("TEMP_DSP_SEN", new Byte("1"), 1, 4, tempDysplaySensorComboBox);
			//temp_dysp_adj(1..2)
			tempDysplayAdjComboBox = new WComboBox(startIndex+8, webInstanceId);
			// Two options numbered from +9 take +9 and +10, so tempDysplayUnitComboBox starts at
			// +11.
			createComboboxItems(tempDysplayAdjComboBox, resourceType, startIndex+9, webInstanceId, "$temp_dysp_adj_option", 1, 2);
			initIntegerComponent("TEMP_DSP_ADJ", new Byte("1"), 1, 2, tempDysplayAdjComboBox);
			//temp_dysp_unit(1..2)
			tempDysplayUnitComboBox = new WComboBox(startIndex+11, webInstanceId);
			// Two options from +12 take +12 and +13, and mode_resetComboBox follows at +14.
			createComboboxItems(tempDysplayUnitComboBox, resourceType, startIndex+12, webInstanceId, "$temp_dysp_unit_option", 1, 2);
			initIntegerComponent("TEMP_UNIT", new Byte("1"), 1, 2, tempDysplayUnitComboBox);

			//MODE_RESET(1..4)
			mode_resetComboBox = new WComboBox(startIndex+14, webInstanceId);
			// Four options from +15 take +15 to +18, and +19 goes to shadeCheckBox.
			createComboboxItems(mode_resetComboBox, resourceType, startIndex+15, webInstanceId, "$mode_reset_option", 1, 4);
			initIntegerComponent("MODE_RESET", new Byte("1"), 1, 4, mode_resetComboBox);
			//Shade
			shadeCheckBox = new WCheckBox(startIndex+19, webInstanceId);
			// SHADE is registered through initComponent, while SETP_CYL, the other plain check box
			// with a dependent field, goes through initTextComponent. Both start as Boolean.FALSE.
			initComponent("SHADE", Boolean.FALSE, shadeCheckBox);
			//Shade Value(1..45)
			shade_valueTextField = new WTextField(startIndex+20, webInstanceId);
			shade_valueTextField.setTooltip("[1..45]");
			// Default 26 lies inside 1 to 45. The field is enabled only while SHADE is true.
			initIntegerComponent("SHADE_VALUE", new Byte("26"), 1, 45, shade_valueTextField);

			//SEND_ACT_TEMP(1..5)
			send_act_tempComboBox = new WComboBox(startIndex+21, webInstanceId);
			// Five options from +22 take +22 to +26, which is why msmOffsetTextField can use +27.
			createComboboxItems(send_act_tempComboBox, resourceType, startIndex+22, webInstanceId, "$send_act_temp_option", 1, 5);
			initIntegerComponent("SEND_ACT_TEMP", new Byte("1"), 1, 5, send_act_tempComboBox);
			
			//ACT_TEMP_CYL
			act_temp_cylCheckBox = new WCheckBox(startIndex+330, webInstanceId);
			// ACT_TEMP_CYL and its interval use offsets +330 and +331, past the last option range,
			// which starts at +321 for add_cool_modeComboBox, even though they are created among
			// the first controls.
			initComponent("ACT_TEMP_CYL", Boolean.FALSE, act_temp_cylCheckBox);
			// ACT_TEMP_CYL_TIME(1..60)
			act_temp_cyl_timeTextField = new WTextField(startIndex+331, webInstanceId);
			act_temp_cyl_timeTextField.setTooltip("[1..60]");
			// Default 3 within 1 to 60. The field can be edited only while ACT_TEMP_CYL is true.
			initIntegerComponent("ACT_TEMP_CYL_TIME", new Byte("3"), 1, 60, act_temp_cyl_timeTextField);
			
			
			
			// msm_offset( -128 - 127)
			msmOffsetTextField = new WTextField(startIndex+27, webInstanceId);
			msmOffsetTextField.setTooltip("[-128..127]");
			// Default 0 is the midpoint of the signed byte range passed as bounds.
			initIntegerComponent("MSM_OFFSET", new Byte("0"), -128, 127, msmOffsetTextField);
			
			//MSM_EMPH(0..100)
			msm_emphTextField = new WTextField(startIndex+28, webInstanceId);
			msm_emphTextField.setTooltip("[0..100]");
			// MSM_EMPH is enabled only when the MSM_TEMP configuration value is exactly 3. Its
			// default of 100 is the upper bound.
			initIntegerComponent("MSM_EMPH", new Byte("100"), 0, 100, msm_emphTextField);

			// MSM_EXT_WD(1..5)
			msm_ext_wdComboBox = new WComboBox(startIndex+332, webInstanceId);
			// This is the only combo box here whose options come from createComboboxItems0 rather
			// than createComboboxItems. The arguments have the same form: base id, resource key
			// and bounds 1 to 5.
			createComboboxItems0(msm_ext_wdComboBox, resourceType, startIndex+333,
					webInstanceId, "$msm_ext_wd_option", 1, 5);
			// Five options from +333 end at +337, and msm_ext_bhvrTextField takes +339.
			initIntegerComponent("MSM_EXT_WD", new Byte("1"), 1, 5, msm_ext_wdComboBox);
			
			//MSM_EXT_BHVR(0..100)
			msm_ext_bhvrTextField = new WTextField(startIndex+339, webInstanceId);
			msm_ext_bhvrTextField.setTooltip("[0..100]");
			// Default 20 in 0 to 100. It counts only when MSM_EXT_WD is not 1.
			initIntegerComponent("MSM_EXT_BHVR", new Byte("20"), 0, 100, msm_ext_bhvrTextField);

			
			//EXT_OFFSET(-128 - 127)
			ext_offsetTextField = new WTextField(startIndex+29, webInstanceId);
			ext_offsetTextField.setTooltip("[-128..127]");
			// EXT_OFFSET and EXT_TEMP_MIN are both enabled by the SETP_CRT configuration flag
			// alone.
			initIntegerComponent("EXT_OFFSET", new Byte("0"), -128, 127, ext_offsetTextField);

			//EXT_TEMP_MIN(5..40)
			ext_temp_minTextField = new WTextField(startIndex+30, webInstanceId);
			ext_temp_minTextField.setTooltip("[5..40]");
			// Default 26 within 5 to 40, enabled only while SETP_CRT is true.
			initIntegerComponent("EXT_TEMP_MIN", new Byte("26"), 5, 40, ext_temp_minTextField);
			
			//SETP_CYL
			setp_cylCheckBox = new WCheckBox(startIndex+31, webInstanceId);
			// The returned WebProperty is dropped here, unlike the three control check boxes,
			// which keep it to call setControlCheckBox.
			initTextComponent("SETP_CYL", Boolean.FALSE, setp_cylCheckBox);
			//SETP_CYL_TIME(1..60)
			setp_cyl_timeTextField = new WTextField(startIndex+32, webInstanceId);
			setp_cyl_timeTextField.setTooltip("[1..60]");
			// Default 3 in 1 to 60. stateChanged toggles this field when setp_cylCheckBox changes.
			initIntegerComponent("SETP_CYL_TIME", new Byte("3"), 1, 60, setp_cyl_timeTextField);
			
			//BASE_SETP_HEAT(15..35)
			base_setp_heatTextField = new WTextField(startIndex+33, webInstanceId);
			base_setp_heatTextField.setTooltip("[15..35]");
			// Default 21 within 15 to 35, compared with a default of 25 for BASE_SETP_COOL.
			initIntegerComponent("BASE_SETP_HEAT", new Byte("21"), 15, 35, base_setp_heatTextField);

			//DEC_HEAT_STANDBY(1..9)
			dec_heat_standbyComboBox = new WComboBox(startIndex+45, webInstanceId);
			// The box sits at +45 while its nine options start at +34 and take +34 to +42. The
			// other combo boxes of this setpoint block keep their options in ranges starting at
			// +100, +111, +122, +133 and +144, eleven apart, enough for the nine or ten options
			// each has.
			createComboboxItems(dec_heat_standbyComboBox, resourceType, startIndex+34, webInstanceId, "$dec_heat_standby_option", 1, 9);
			initIntegerComponent("DEC_HEAT_STANDBY", new Byte("3"), 1, 9, dec_heat_standbyComboBox);
			//DEC_HEAT_NIGHT(1..9)
			dec_heat_nightComboBox = new WComboBox(startIndex+46, webInstanceId);
			createComboboxItems(dec_heat_nightComboBox, resourceType, startIndex+100, webInstanceId, "$dec_heat_night_option", 1, 9);
			// Default 5 among nine options, compared with 3 for the standby reduction. Both need
			// CNTRL_MODE other than 2 and BASE_SETP_SELECT 1.
			initIntegerComponent("DEC_HEAT_NIGHT", new Byte("5"), 1, 9, dec_heat_nightComboBox);

			//SETP_FROST(0..15)
			setp_frostTextField = new WTextField(startIndex+47, webInstanceId);
			setp_frostTextField.setTooltip("[0..15]");
			// Default 7 within 0 to 15. The same numbers appear on SETP_FROST_DWNL, the field used
			// when BASE_SETP_SELECT is 2.
			initIntegerComponent("SETP_FROST", new Byte("7"), 0, 15, setp_frostTextField);

			//RNG_HEAT_COOL(1..10)
			rng_heat_coolComboBox = new WComboBox(startIndex+48, webInstanceId);
			createComboboxItems(rng_heat_coolComboBox, resourceType, startIndex+111, webInstanceId, "$rng_heat_cool_option", 1, 10);
			// Ten options from +111 take +111 to +120. The default is 6, and the box is enabled
			// only for CNTRL_MODE 3 with BASE_SETP_SELECT 1.
			initIntegerComponent("RNG_HEAT_COOL", new Byte("6"), 1, 10, rng_heat_coolComboBox);

			//BASE_SETP_COOL(15..35)
			base_setp_coolTextField = new WTextField(startIndex+49, webInstanceId);
			base_setp_coolTextField.setTooltip("[15..35]");
			// Enabled when CNTRL_MODE is not 1 and BASE_SETP_SELECT is 1, the cooling side of the
			// base-setpoint fields.
			initIntegerComponent("BASE_SETP_COOL", new Byte("25"), 15, 35, base_setp_coolTextField);

			//INC_COOL_STANDBY(1..9)
			inc_cool_standbyComboBox = new WComboBox(startIndex+50, webInstanceId);
			createComboboxItems(inc_cool_standbyComboBox, resourceType, startIndex+122, webInstanceId, "$inc_cool_standby_option", 1, 9);
			// INC_COOL_STANDBY and INC_COOL_NIGHT share the same condition as BASE_SETP_COOL.
			// Their defaults are 3 and 5, matching the heating reductions.
			initIntegerComponent("INC_COOL_STANDBY", new Byte("3"), 1, 9, inc_cool_standbyComboBox);
			
			//INC_COOL_NIGHT(1..9)
			inc_cool_nightComboBox = new WComboBox(startIndex+51, webInstanceId);
			createComboboxItems(inc_cool_nightComboBox, resourceType, startIndex+133, webInstanceId, "$inc_cool_night_option", 1, 9);
			initIntegerComponent("INC_COOL_NIGHT", new Byte("5"), 1, 9, inc_cool_nightComboBox);

			//SETP_HEAT
			WebProperty setp_heatCheckWeb;
			setp_heatCheckBox = new WCheckBox(startIndex+52, webInstanceId);
			// The WebProperty is kept only to flag it as a control check box. The enabled state of
			// this box and of setp_heatTextField is set together in updateDependentComponents.
			setp_heatCheckWeb = initTextComponent("SETP_HEAT_CHECK", Boolean.FALSE, setp_heatCheckBox);
			setp_heatCheckWeb.setControlCheckBox(true);
			
			setp_heatTextField = new WTextField(startIndex+53, webInstanceId);
			setp_heatTextField.setTooltip("[30..45]");
			WebProperty setp_heatWeb = initIntegerComponent("SETP_HEAT", new Byte("0"), 30, 45, setp_heatTextField);
			// SETP_HEAT is flagged as the control input beside SETP_HEAT_CHECK.
			// updateDependentComponents enables it only when CNTRL_MODE is not 1, BASE_SETP_SELECT
			// is 1, and the check box is clear.
			setp_heatWeb.setControlInput(true);

			//SETP_HEAT_COMF(15..35)
			setp_heat_comfTextField = new WTextField(startIndex+54, webInstanceId);
			setp_heat_comfTextField.setTooltip("[15..35]");
			// SETP_HEAT_COMF, SETP_HEAT_STANDBY, SETP_HEAT_NIGHT and SETP_FROST_DWNL are all
			// enabled under one condition: CNTRL_MODE other than 2 and BASE_SETP_SELECT 2.
			initIntegerComponent("SETP_HEAT_COMF", new Byte("21"), 15, 35, setp_heat_comfTextField);

			//SETP_HEAT_STANDBY(15..35)
			setp_heat_standbyTextField = new WTextField(startIndex+55, webInstanceId);
			setp_heat_standbyTextField.setTooltip("[15..35]");
			initIntegerComponent("SETP_HEAT_STANDBY", new Byte("19"), 15, 35, setp_heat_standbyTextField);
			//SETP_HEAT_NIGHT(15..35)
			setp_heat_nightTextField = new WTextField(startIndex+56, webInstanceId);
			setp_heat_nightTextField.setTooltip("[15..35]");
			// Default 15 equals the lower bound, compared with 21 for comfort and 19 for standby.
			initIntegerComponent("SETP_HEAT_NIGHT", new Byte("15"), 15, 35, setp_heat_nightTextField);

			//SETP_FROST_DWNL(0..15)
			setp_frost_dwnlTextField = new WTextField(startIndex+57, webInstanceId);
			setp_frost_dwnlTextField.setTooltip("[0..15]");
			initIntegerComponent("SETP_FROST_DWNL", new Byte("7"), 0, 15, setp_frost_dwnlTextField);

			//RNG_INSENS(1..10)
			rng_insensComboBox = new WComboBox(startIndex+58, webInstanceId);
			createComboboxItems(rng_insensComboBox, resourceType, startIndex+144, webInstanceId, "$rng_insens_option", 1, 10);
			// Ten options from +144 take +144 to +153. The default 1 is the first option.
			initIntegerComponent("RNG_INSENS", new Byte("1"), 1, 10, rng_insensComboBox);

			//SETP_COOL_COMF(18..37)
			setp_cool_comfTextField = new WTextField(startIndex+59, webInstanceId);
			setp_cool_comfTextField.setTooltip("[18..37]");
			// The three cooling setpoints have bounds 18 to 37, 21 to 40 and 24 to 43: each range
			// spans 20 values and sits 3 above the previous one. Their defaults are 25, 27 and 31.
			initIntegerComponent("SETP_COOL_COMF", new Byte("25"), 18, 37, setp_cool_comfTextField);

			//SETP_COOL_STANDBY(21..40)
			setp_cool_standbyTextField = new WTextField(startIndex+60, webInstanceId);
			setp_cool_standbyTextField.setTooltip("[21..40]");
			initIntegerComponent("SETP_COOL_STANDBY", new Byte("27"), 21, 40, setp_cool_standbyTextField);

			//SETP_COOL_NIGHT(24..43)
			setp_cool_nightTextField = new WTextField(startIndex+61, webInstanceId);
			setp_cool_nightTextField.setTooltip("[24..43]");
			// All three cooling setpoints need CNTRL_MODE other than 1 with BASE_SETP_SELECT 2.
			initIntegerComponent("SETP_COOL_NIGHT", new Byte("31"), 24, 43, setp_cool_nightTextField);
			
			//SETP_HEAT_INDVL
			WebProperty setp_heat_indvlCheckWeb;
			setp_heat_indvlCheckBox = new WCheckBox(startIndex+62, webInstanceId);
			// Flagged like SETP_HEAT_CHECK. updateDependentComponents enables this box when
			// CNTRL_MODE is not 1 and BASE_SETP_SELECT is 2.
			setp_heat_indvlCheckWeb = initTextComponent("SETP_HEAT_INDVL_CHECK", Boolean.FALSE, setp_heat_indvlCheckBox);
			setp_heat_indvlCheckWeb.setControlCheckBox(true);
			
			setp_heat_indvlTextField = new WTextField(startIndex+63, webInstanceId);
			setp_heat_indvlTextField.setTooltip("[30..45]");
			WebProperty setp_heat_indvlWeb = initIntegerComponent("SETP_HEAT_INDVL", new Byte("0"), 30, 45, setp_heat_indvlTextField);
			// Enabled only when the SETP_HEAT_INDVL condition holds and setp_heat_indvlCheckBox is
			// clear. For example, CNTRL_MODE 3 with BASE_SETP_SELECT 2 and the box selected leaves
			// the box enabled and this field disabled.
			setp_heat_indvlWeb.setControlInput(true);


			//SETP_RANGE(1..5)
			setpRangeComboBox = new WComboBox(startIndex+64, webInstanceId);
			// Five options from +65 take +65 to +69, and setp_maxComboBox follows at +70.
			createComboboxItems(setpRangeComboBox, resourceType, startIndex+65, webInstanceId, "$setp_range_option", 1, 5);
			initIntegerComponent("SETP_RANGE", new Byte("3"), 1, 5, setpRangeComboBox);
			
			//SETP_MAX(1..4)
			setp_maxComboBox = new WComboBox(startIndex+70, webInstanceId);
			// Options for this box are numbered from +72 and take +72 to +75. setp_minComboBox
			// starts at +76, with options from +78.
			createComboboxItems(setp_maxComboBox, resourceType, startIndex+72, webInstanceId, "$setp_max_option", 1, 4);
			initIntegerComponent("SETP_MAX", new Byte("4"), 1, 4, setp_maxComboBox);

			//SETP_MIN(1..4)
			setp_minComboBox = new WComboBox(startIndex+76, webInstanceId);
			createComboboxItems(setp_minComboBox, resourceType, startIndex+78, webInstanceId, "$setp_min_option", 1, 4);
			// Default 3 among four options, against 4 for SETP_MAX. Both are enabled only when
			// SETP_RANGE is not 1.
			initIntegerComponent("SETP_MIN", new Byte("3"), 1, 4, setp_minComboBox);
			//SETP_BHV(1..2)
			setp_bhvComboBox = new WComboBox(startIndex+82, webInstanceId);
			createComboboxItems(setp_bhvComboBox, resourceType, startIndex+83, webInstanceId, "$setp_bhv_option", 1, 2);
			initIntegerComponent("SETP_BHV", new Byte("1"), 1, 2, setp_bhvComboBox);
			//RESET_ONS_OP(1..2)
			resetOnsComboBox = new WComboBox(startIndex+85, webInstanceId);
			createComboboxItems(resetOnsComboBox, resourceType, startIndex+86, webInstanceId, "$reset_ons_op_option", 1, 2);
			// Two options from +86 take +86 and +87. The heating output section then starts at
			// +161.
			initIntegerComponent("RESET_ONS_OP", new Byte("1"), 1, 2, resetOnsComboBox);

			//Heat hysteresis
			heat_2step_hystComboBox = new WComboBox(startIndex+161, webInstanceId);
			// The heating output section runs from +161 to about +241. Its cooling mirror starts
			// exactly 81 higher: HEAT_2STEP_HYST +161 against COOL_2STEP_HYST +242, HEAT_PWM_CYCL
			// +178 against +259, HEAT_FAN_THRES1 +211 against +292.
			createComboboxItems(heat_2step_hystComboBox, resourceType, startIndex+163, webInstanceId, "$heat_2step_hyst_option", 1, 5);
			// Default 2 among five options. HEAT_2STEP_HYST, HEAT_2STEP_CYCL and HEAT_2STEP_MODE
			// are enabled together, only when HEAT_CNTRL_TYPE is 1.
			initIntegerComponent("HEAT_2STEP_HYST", new Byte("2"), 1, 5, heat_2step_hystComboBox);



			//Heat 2 step cycle
			heat_2step_cyclComboBox = new WComboBox(startIndex+168, webInstanceId);
			createComboboxItems(heat_2step_cyclComboBox, resourceType, startIndex+170, webInstanceId, "$heat_2step_cycl_option", 1, 4);
			// Five hysteresis options from +163 end at +167, so this box takes +168 and its four
			// options +170 to +173.
			initIntegerComponent("HEAT_2STEP_CYCL", new Byte("1"), 1, 4, heat_2step_cyclComboBox);


			//Heat mode select
			heat_2step_modeComboBox = new WComboBox(startIndex+174, webInstanceId);
			createComboboxItems(heat_2step_modeComboBox, resourceType, startIndex+176, webInstanceId, "$heat_2step_mode_option", 1, 2);
			initIntegerComponent("HEAT_2STEP_MODE", new Byte("1"), 1, 2, heat_2step_modeComboBox);

			//Heat PWM cycles per hour (3 - 30)
			heat_pwm_cyclTextField = new WTextField(startIndex+178, webInstanceId);
			heat_pwm_cyclTextField.setTooltip("[3..30]");
			// HEAT_PWM_CYCL, HEAT_PWM_MIN, HEAT_PWM_MAX and HEAT_PWM_MODE are enabled only when
			// HEAT_CNTRL_TYPE is 2. The three text fields take consecutive ids +178 to +180.
			initIntegerComponent("HEAT_PWM_CYCL", new Byte("15"), 3, 30, heat_pwm_cyclTextField);
			//Heat minimum pulse duration (0 - 100)
			heat_pwm_minTextField = new WTextField(startIndex+179, webInstanceId);
			heat_pwm_minTextField.setTooltip("[0..100]");
			initIntegerComponent("HEAT_PWM_MIN", new Byte("10"), 0, 100, heat_pwm_minTextField);
			//Heat maximum pulse duration (70-100)
			heat_pwm_maxTextField = new WTextField(startIndex+180, webInstanceId);
			heat_pwm_maxTextField.setTooltip("[70..100]");
			// Default 90 within 70 to 100, against a minimum pulse default of 10 within 0 to 100.
			initIntegerComponent("HEAT_PWM_MAX", new Byte("90"), 70, 100, heat_pwm_maxTextField);
		
			//Heat mode select
			heat_pwm_modeComboBox = new WComboBox(startIndex+181, webInstanceId);
			createComboboxItems(heat_pwm_modeComboBox, resourceType, startIndex+183, webInstanceId, "$heat_pwm_mode_option", 1, 2);
			initIntegerComponent("HEAT_PWM_MODE", new Byte("1"), 1, 2, heat_pwm_modeComboBox);

			//Heat minimum output (0% - 30%)
			heat_cont_minTextField = new WTextField(startIndex+185, webInstanceId);
			heat_cont_minTextField.setTooltip("[0..30]");
			// The continuous group, HEAT_CONT_MIN, MAX, SEND, CYCL and MODE, is enabled only when
			// HEAT_CNTRL_TYPE is 3. Default 0 is the lower bound.
			initIntegerComponent("HEAT_CONT_MIN", new Byte("0"), 0, 30, heat_cont_minTextField);
			//Heat maximum output (70% - 100%)
			heat_cont_maxTextField = new WTextField(startIndex+186, webInstanceId);
			heat_cont_maxTextField.setTooltip("[70..100]");
			initIntegerComponent("HEAT_CONT_MAX", new Byte("100"), 70, 100, heat_cont_maxTextField);
			//Heat send interval (1min - 20min)
			heat_cont_sendTextField = new WTextField(startIndex+187, webInstanceId);
			heat_cont_sendTextField.setTooltip("[1..20]");
			// Default 5 within 1 to 20. The cool and fan send intervals use the same numbers.
			initIntegerComponent("HEAT_CONT_SEND", new Byte("5"), 1, 20, heat_cont_sendTextField);
			//Heat proportional cycle
			heat_cont_cyclComboBox = new WComboBox(startIndex+188, webInstanceId);
			createComboboxItems(heat_cont_cyclComboBox, resourceType, startIndex+190, webInstanceId, "$heat_cont_cycl_option", 1, 4);
			initIntegerComponent("HEAT_CONT_CYCL", new Byte("1"), 1, 4, heat_cont_cyclComboBox);
			//Heat mode select
			heat_cont_modeComboBox = new WComboBox(startIndex+194, webInstanceId);
			createComboboxItems(heat_cont_modeComboBox, resourceType, startIndex+196, webInstanceId, "$heat_cont_mode_option", 1, 2);
			initIntegerComponent("HEAT_CONT_MODE", new Byte("1"), 1, 2, heat_cont_modeComboBox);

			//Heatfan minimum output (0% - 30%)
			heat_fan_minTextField = new WTextField(startIndex+198, webInstanceId);
			heat_fan_minTextField.setTooltip("[0..30]");
			// The heat fan group, HEAT_FAN_MIN, MAX, SEND, CYCL and MODE, is enabled only when
			// HEAT_CNTRL_TYPE is 4. Its thresholds depend on HEAT_FAN_STAGES instead.
			initIntegerComponent("HEAT_FAN_MIN", new Byte("0"), 0, 30, heat_fan_minTextField);
			//heatfan maximum output (70% - 100%)
			heat_fan_maxTextField = new WTextField(startIndex+199, webInstanceId);
			heat_fan_maxTextField.setTooltip("[70..100]");
			initIntegerComponent("HEAT_FAN_MAX", new Byte("100"), 70, 100, heat_fan_maxTextField);
			//Heatfan send interval (1min - 20min)
			heat_fan_sendTextField = new WTextField(startIndex+200, webInstanceId);
			heat_fan_sendTextField.setTooltip("[1..20]");
			initIntegerComponent("HEAT_FAN_SEND", new Byte("5"), 1, 20, heat_fan_sendTextField);
			//Heatfan proportional cycle
			heat_fan_cyclComboBox = new WComboBox(startIndex+201, webInstanceId);
			createComboboxItems(heat_fan_cyclComboBox, resourceType, startIndex+203, webInstanceId, "$heat_fan_cycl_option", 1, 4);
			initIntegerComponent("HEAT_FAN_CYCL", new Byte("1"), 1, 4, heat_fan_cyclComboBox);
			//Heat mode select
			heat_fan_modeComboBox = new WComboBox(startIndex+207, webInstanceId);
			createComboboxItems(heat_fan_modeComboBox, resourceType, startIndex+209, webInstanceId, "$heat_fan_mode_option", 1, 2);
			initIntegerComponent("HEAT_FAN_MODE", new Byte("1"), 1, 2, heat_fan_modeComboBox);
			//fan threshold 1
			heat_fan_thres1TextField = new WTextField(startIndex+211, webInstanceId);
			heat_fan_thres1TextField.setTooltip("[0..100]");
			// Threshold defaults rise 10, 40, 70, 80 and 90 across the five fields. Each is
			// bounded on its own to 0 to 100 in these calls.
			initIntegerComponent("HEAT_FAN_THRES1", new Byte("10"), 0, 100, heat_fan_thres1TextField);
			//fan threshold 2
			heat_fan_thres2TextField = new WTextField(startIndex+212, webInstanceId);
			heat_fan_thres2TextField.setTooltip("[0..100]");
			initIntegerComponent("HEAT_FAN_THRES2", new Byte("40"), 0, 100, heat_fan_thres2TextField);
			//fan threshold 3
			heat_fan_thres3TextField = new WTextField(startIndex+213, webInstanceId);
			heat_fan_thres3TextField.setTooltip("[0..100]");
			initIntegerComponent("HEAT_FAN_THRES3", new Byte("70"), 0, 100, heat_fan_thres3TextField);
			//fan threshold 4
			heat_fan_thres4TextField = new WTextField(startIndex+214, webInstanceId);
			heat_fan_thres4TextField.setTooltip("[0..100]");
			initIntegerComponent("HEAT_FAN_THRES4", new Byte("80"), 0, 100, heat_fan_thres4TextField);
			//fan threshold 5
			heat_fan_thres5TextField = new WTextField(startIndex+215, webInstanceId);
			heat_fan_thres5TextField.setTooltip("[0..100]");
			initIntegerComponent("HEAT_FAN_THRES5", new Byte("90"), 0, 100, heat_fan_thres5TextField);
			
			//Manual heatfan behavior
			heat_fan_man_bhvrComboBox = new WComboBox(startIndex+216, webInstanceId);
			// Three options from +218 take +218 to +220. A value other than 1 enables
			// heat_fan_man_offComboBox, and stateChanged applies this at once.
			createComboboxItems(heat_fan_man_bhvrComboBox, resourceType, startIndex+218, webInstanceId, "$heat_fan_man_bhvr_option", 1, 3);
			// This combo box is enabled by the HEAT_FAN_MAN_STAGE configuration flag, whose
			// fallback argument is true.
			initIntegerComponent("HEAT_FAN_MAN_BHVR", new Byte("1"), 1, 3, heat_fan_man_bhvrComboBox);
			//Heatfan off with 0% input
			heat_fan_man_offComboBox = new WComboBox(startIndex+221, webInstanceId);
			createComboboxItems(heat_fan_man_offComboBox, resourceType, startIndex+223, webInstanceId, "$heat_fan_man_off_option", 1, 2);
			initIntegerComponent("HEAT_FAN_MAN_OFF", new Byte("1"), 1, 2, heat_fan_man_offComboBox);
			//Additional Heat setpoint for external control (0-127(*0.5(C)/1(F)))
			add_heat_setpTextField = new WTextField(startIndex+225, webInstanceId);
			add_heat_setpTextField.setTooltip("[0..127]");
			// Default 30 within 0 to 127, the upper bound being the byte maximum. The field is
			// enabled only by the ADD_HEAT flag.
			initIntegerComponent("ADD_HEAT_SETP", new Byte("30"), 0, 127, add_heat_setpTextField);
			//Hysteresis
			add_heat_hystComboBox = new WComboBox(startIndex+226, webInstanceId);
			createComboboxItems(add_heat_hystComboBox, resourceType, startIndex+228, webInstanceId, "$add_heat_hyst_option", 1, 4);
			// Default 4 is the last of four options. ADD_HEAT_HYST, CYCL, MODE and SETP all depend
			// only on the ADD_HEAT configuration flag.
			initIntegerComponent("ADD_HEAT_HYST", new Byte("4"), 1, 4, add_heat_hystComboBox);
			//Cycle length
			add_heat_cyclComboBox = new WComboBox(startIndex+232, webInstanceId);
			createComboboxItems(add_heat_cyclComboBox, resourceType, startIndex+234, webInstanceId, "$add_heat_cycl_option", 1, 4);
			initIntegerComponent("ADD_HEAT_CYCL", new Byte("1"), 1, 4, add_heat_cyclComboBox);
			//Mode select
			add_heat_modeComboBox = new WComboBox(startIndex+238, webInstanceId);
			createComboboxItems(add_heat_modeComboBox, resourceType, startIndex+240, webInstanceId, "$add_heat_mode_option", 1, 2);
			initIntegerComponent("ADD_HEAT_MODE", new Byte("1"), 1, 2, add_heat_modeComboBox);
			//Cool hysteresis
			cool_2step_hystComboBox = new WComboBox(startIndex+242, webInstanceId);
			createComboboxItems(cool_2step_hystComboBox, resourceType, startIndex+244, webInstanceId, "$cool_2step_hyst_option", 1, 5);
			// Cooling mirror of HEAT_2STEP_HYST with the same default 2, enabled only when
			// COOL_CNTRL_TYPE is 1.
			initIntegerComponent("COOL_2STEP_HYST", new Byte("2"), 1, 5, cool_2step_hystComboBox);
			//Cool 2 step cycle (#)
			cool_2step_cyclComboBox = new WComboBox(startIndex+249, webInstanceId);
			createComboboxItems(cool_2step_cyclComboBox, resourceType, startIndex+251, webInstanceId, "$cool_2step_cycl_option", 1, 4);
			initIntegerComponent("COOL_2STEP_CYCL", new Byte("1"), 1, 4, cool_2step_cyclComboBox);
			//Cool mode select(1:NC; 2:NO)
			cool_2step_modeComboBox = new WComboBox(startIndex+255, webInstanceId);
			createComboboxItems(cool_2step_modeComboBox, resourceType, startIndex+257, webInstanceId, "$cool_2step_mode_option", 1, 2);
			initIntegerComponent("COOL_2STEP_MODE", new Byte("1"), 1, 2, cool_2step_modeComboBox);
			//Cool pwm cycle per hour (3 - 30)
			cool_pwm_cyclTextField = new WTextField(startIndex+259, webInstanceId);
			cool_pwm_cyclTextField.setTooltip("[3..30]");
			// The cool PWM group is enabled only when COOL_CNTRL_TYPE is 2, with the same bounds
			// and defaults as on the heating side.
			initIntegerComponent("COOL_PWM_CYCL", new Byte("15"), 3, 30, cool_pwm_cyclTextField);
			//Cool minimum pulse duration (0 - 100)
			cool_pwm_minTextField = new WTextField(startIndex+260, webInstanceId);
			cool_pwm_minTextField.setTooltip("[0..100]");
			initIntegerComponent("COOL_PWM_MIN", new Byte("10"), 0, 100, cool_pwm_minTextField);
			//Cool maximum pulse duration (70-100)
			cool_pwm_maxTextField = new WTextField(startIndex+261, webInstanceId);
			cool_pwm_maxTextField.setTooltip("[70..100]");
			initIntegerComponent("COOL_PWM_MAX", new Byte("90"), 70, 100, cool_pwm_maxTextField);
			//Cool mode select(1:NC; 2:NO)
			cool_pwm_modeComboBox = new WComboBox(startIndex+262, webInstanceId);
			createComboboxItems(cool_pwm_modeComboBox, resourceType, startIndex+264, webInstanceId, "$cool_pwm_mode_option", 1, 2);
			initIntegerComponent("COOL_PWM_MODE", new Byte("1"), 1, 2, cool_pwm_modeComboBox);
			//Cool minimum output (0% - 30%)
			cool_cont_minTextField = new WTextField(startIndex+266, webInstanceId);
			cool_cont_minTextField.setTooltip("[0..30]");
			// The cool continuous group is enabled only when COOL_CNTRL_TYPE is 3.
			initIntegerComponent("COOL_CONT_MIN", new Byte("0"), 0, 30, cool_cont_minTextField);
			//Cool maximum output (70% - 100%)
			cool_cont_maxTextField = new WTextField(startIndex+267, webInstanceId);
			cool_cont_maxTextField.setTooltip("[70..100]");
			initIntegerComponent("COOL_CONT_MAX", new Byte("100"), 70, 100, cool_cont_maxTextField);
			//Cool send interval (1min - 20min)
			cool_cont_sendTextField = new WTextField(startIndex+268, webInstanceId);
			cool_cont_sendTextField.setTooltip("[1..20]");
			initIntegerComponent("COOL_CONT_SEND", new Byte("5"), 1, 20, cool_cont_sendTextField);
			//Cool proportional cycle
			cool_cont_cyclComboBox = new WComboBox(startIndex+269, webInstanceId);
			createComboboxItems(cool_cont_cyclComboBox, resourceType, startIndex+271, webInstanceId, "$cool_cont_cycl_option", 1, 4);
			initIntegerComponent("COOL_CONT_CYCL", new Byte("1"), 1, 4, cool_cont_cyclComboBox);
			//Cool mode select(1:NC; 2:NO)
			cool_cont_modeComboBox = new WComboBox(startIndex+275, webInstanceId);
			createComboboxItems(cool_cont_modeComboBox, resourceType, startIndex+277, webInstanceId, "$cool_cont_mode_option", 1, 2);
			initIntegerComponent("COOL_CONT_MODE", new Byte("1"), 1, 2, cool_cont_modeComboBox);
			//Coolfan minimum output (0% - 30%)
			cool_fan_minTextField = new WTextField(startIndex+279, webInstanceId);
			cool_fan_minTextField.setTooltip("[0..30]");
			// The cool fan group is enabled only when COOL_CNTRL_TYPE is 4. Its thresholds follow
			// COOL_FAN_STAGES.
			initIntegerComponent("COOL_FAN_MIN", new Byte("0"), 0, 30, cool_fan_minTextField);
			//Coolfan maximum output (70% - 100%)
			cool_fan_maxTextField = new WTextField(startIndex+280, webInstanceId);
			cool_fan_maxTextField.setTooltip("[70..100]");
			initIntegerComponent("COOL_FAN_MAX", new Byte("100"), 70, 100, cool_fan_maxTextField);
			//Coolfan send interval (1min - 20min)
			cool_fan_sendTextField = new WTextField(startIndex+281, webInstanceId);
			cool_fan_sendTextField.setTooltip("[1..20]");
			initIntegerComponent("COOL_FAN_SEND", new Byte("5"), 1, 20, cool_fan_sendTextField);
			//Coolfan proportional cycle
			cool_fan_cyclComboBox = new WComboBox(startIndex+282, webInstanceId);
			createComboboxItems(cool_fan_cyclComboBox, resourceType, startIndex+284, webInstanceId, "$cool_fan_cycl_option", 1, 4);
			initIntegerComponent("COOL_FAN_CYCL", new Byte("1"), 1, 4, cool_fan_cyclComboBox);
			//Cool mode select(1:NC; 2:NO)
			cool_fan_modeComboBox = new WComboBox(startIndex+288, webInstanceId);
			createComboboxItems(cool_fan_modeComboBox, resourceType, startIndex+290, webInstanceId, "$cool_fan_mode_option", 1, 2);
			initIntegerComponent("COOL_FAN_MODE", new Byte("1"), 1, 2, cool_fan_modeComboBox);
			//coolfan threshold 1
			cool_fan_thres1TextField = new WTextField(startIndex+292, webInstanceId);
			cool_fan_thres1TextField.setTooltip("[0..100]");
			// Same threshold defaults as the heating side, 10 to 90, each bounded on its own to 0
			// to 100.
			initIntegerComponent("COOL_FAN_THRES1", new Byte("10"), 0, 100, cool_fan_thres1TextField);
			//coolfan threshold 2
			cool_fan_thres2TextField = new WTextField(startIndex+293, webInstanceId);
			cool_fan_thres2TextField.setTooltip("[0..100]");
			initIntegerComponent("COOL_FAN_THRES2", new Byte("40"), 0, 100, cool_fan_thres2TextField);
			//coolfan threshold 3
			cool_fan_thres3TextField = new WTextField(startIndex+294, webInstanceId);
			cool_fan_thres3TextField.setTooltip("[0..100]");
			initIntegerComponent("COOL_FAN_THRES3", new Byte("70"), 0, 100, cool_fan_thres3TextField);
			//coolfan threshold 4
			cool_fan_thres4TextField = new WTextField(startIndex+295, webInstanceId);
			cool_fan_thres4TextField.setTooltip("[0..100]");
			initIntegerComponent("COOL_FAN_THRES4", new Byte("80"), 0, 100, cool_fan_thres4TextField);
			//coolfan threshold 5
			cool_fan_thres5TextField = new WTextField(startIndex+296, webInstanceId);
			cool_fan_thres5TextField.setTooltip("[0...100]");
			initIntegerComponent("COOL_FAN_THRES5", new Byte("90"), 0, 100, cool_fan_thres5TextField);

			
			//Manual coolfan behavior
			cool_fan_man_bhvrComboBox = new WComboBox(startIndex+297, webInstanceId);
			createComboboxItems(cool_fan_man_bhvrComboBox, resourceType, startIndex+299, webInstanceId, "$cool_fan_man_bhvr_option", 1, 3);
			// A value other than 1 enables cool_fan_man_offComboBox, both here at startup refresh
			// and live in stateChanged.
			initIntegerComponent("COOL_FAN_MAN_BHVR", new Byte("1"), 1, 3, cool_fan_man_bhvrComboBox);
			//Coolfan off with 0% input
			cool_fan_man_offComboBox = new WComboBox(startIndex+302, webInstanceId);
			createComboboxItems(cool_fan_man_offComboBox, resourceType, startIndex+304, webInstanceId, "$cool_fan_man_off_option", 1, 2);
			initIntegerComponent("COOL_FAN_MAN_OFF", new Byte("1"), 1, 2, cool_fan_man_offComboBox);
			//Additional cool setpoint for external control (0-127(*0.5(C)/1(F)))
			add_cool_setpTextField = new WTextField(startIndex+306, webInstanceId);
			add_cool_setpTextField.setTooltip("[0..127]");
			// Enabled only by the ADD_COOL configuration flag, like the other three ADD_COOL
			// controls.
			initIntegerComponent("ADD_COOL_SETP", new Byte("30"), 0, 127, add_cool_setpTextField);
			//Hysteresis
			add_cool_hystComboBox = new WComboBox(startIndex+307, webInstanceId);
			createComboboxItems(add_cool_hystComboBox, resourceType, startIndex+309, webInstanceId, "$add_cool_hyst_option", 1, 4);
			initIntegerComponent("ADD_COOL_HYST", new Byte("4"), 1, 4, add_cool_hystComboBox);
			//Cycle length
			add_cool_cyclComboBox = new WComboBox(startIndex+313, webInstanceId);
			createComboboxItems(add_cool_cyclComboBox, resourceType, startIndex+315, webInstanceId, "$add_cool_cycl_option", 1, 4);
			initIntegerComponent("ADD_COOL_CYCL", new Byte("1"), 1, 4, add_cool_cyclComboBox);
			//Mode select(1:NC; 2:NO)
			add_cool_modeComboBox = new WComboBox(startIndex+319, webInstanceId);
			createComboboxItems(add_cool_modeComboBox, resourceType, startIndex+321, webInstanceId, "$add_cool_mode_option", 1, 2);
			// Last control created. Its options take +321 and +322.
			initIntegerComponent("ADD_COOL_MODE", new Byte("1"), 1, 2, add_cool_modeComboBox);
			// send notification to web instance
			WebAppActivator.notifyChannel();

		} catch (ValidationException e) {
			// Only ValidationException is caught. Any other exception from the init calls leaves
			// this method.
			Logger.error("Error in initComponents!", e);
		}
	}

	/**
	 * Recomputes the enabled state of every dependent control from scratch. It reads configuration
	 * values and form values, derives one boolean per control, then calls setEnabled for each one
	 * without a session id. It dereferences the component fields, so initComponents must have run
	 * first.
	 */
	protected void updateDependentComponents() {
		
		//get configuration parameters
		byte  cool_cntrl_type_value = getConfigByteValue("COOL_CNTRL_TYPE", (byte)2);
		byte  heat_cntrl_type_value = getConfigByteValue("HEAT_CNTRL_TYPE", (byte)2);
		// CNTRL_MODE and BASE_SETP_SELECT together pick the setpoint fields. Heating setpoints are
		// mostly blocked by mode 2, cooling setpoints by mode 1, and both range boxes need mode 3.
		byte  cntrl_mode_value = getConfigByteValue("CNTRL_MODE", (byte)1);
		byte  base_setp_select_value = getConfigByteValue("BASE_SETP_SELECT", (byte)1);
		// The manual fan stage flags enable the manual behaviour boxes directly. Their fallback
		// argument is true.
		boolean  heat_fan_man_stage_value = getConfigBooleanValue("HEAT_FAN_MAN_STAGE", true);
		boolean  setp_crt_value = getConfigBooleanValue("SETP_CRT", false);
		boolean  add_heat_value = getConfigBooleanValue("ADD_HEAT", false);
		boolean  add_cool_value = getConfigBooleanValue("ADD_COOL", false);
		boolean  cool_fan_man_stage_value = getConfigBooleanValue("COOL_FAN_MAN_STAGE", true);
		byte  msm_temp_value = getConfigByteValue("MSM_TEMP", (byte)1);
		// Fan stage counts only gate thresholds 2 to 5. Threshold 1 is enabled regardless of them.
		byte  cool_fan_stages_value = getConfigByteValue("COOL_FAN_STAGES", (byte)3);
		byte  heat_fan_stages_value = getConfigByteValue("HEAT_FAN_STAGES", (byte)3);
		
		//get web parameters
		boolean  shade_value = getWebBooleanValue("SHADE");
		boolean  act_temp_cyl_value = getWebBooleanValue("ACT_TEMP_CYL");
		byte heat_fan_man_bhvr_value = getWebByteValue("HEAT_FAN_MAN_BHVR");
		byte cool_fan_man_bhvr_value = getWebByteValue("COOL_FAN_MAN_BHVR");
		byte setp_range_value = getWebByteValue("SETP_RANGE");
		boolean setp_cyl_value =  getWebBooleanValue("SETP_CYL");
		// Only its comparison with 1 is used, to enable msm_ext_bhvrTextField.
		byte  msm_ext_wd_value =getWebByteValue("MSM_EXT_WD");
		getWebByteValue("MSM_EXT_BHVR");
		
		// get checkbox state
		boolean setp_heatCheckBoxChecked = ((WSelect) setp_heatCheckBox).isSelected();
		boolean setp_heat_indvlCheckBoxChecked = ((WSelect) setp_heat_indvlCheckBox).isSelected();
		
		//calc dependencies: 
		
		
		//Coolfan mode select(1:NC; 2:NO)
		boolean cool_fan_mode_enabled =  (cool_cntrl_type_value == 4);  //COOL_CNTRL_TYPE=4
		
		//Cool minimum pulse duration (0 - 100)
		boolean cool_pwm_min_enabled =  (cool_cntrl_type_value == 2); 
		
		//output limitaion, cool max output
		boolean cool_cont_max_enabled =  (cool_cntrl_type_value == 3); //COOL_CNTRL_TYPE=3
		
		//Heatfan proportional cycle
		boolean heat_fan_cycl_enabled =  (heat_cntrl_type_value == 4); //HEAT_CNTRL_TYPE=4
		
        //maximum pulse duration (70-100)
		boolean heat_pwm_max_enabled =  (heat_cntrl_type_value == 2); //HEAT_CNTRL_TYPE=2
		
		// Cool PWM Cycle per hour
		boolean cool_pwm_cycl_enabled =  (cool_cntrl_type_value == 2); //COOL_CNTRL_TYPE=2
		
		//heat/cool range
		boolean rng_heat_cool_enabled =  (cntrl_mode_value==3 && base_setp_select_value == 1);//CNTRL_MODE=3 and BASE_SETP_SELECT=1
		
		//2 Step cycle for Cooling
		boolean cool_2step_cycl_enabled =  (cool_cntrl_type_value == 1); // COOL_CNTRL_TYPE=1
		
		//Comfort Heatingsetpoint  
		boolean setp_heat_comf_enabled =  (cntrl_mode_value!=2 && base_setp_select_value == 2); //(CNTRL_MODE<>2) AND (BASE_SETP_SELECT=2)
        
		//select mode  Heat
		boolean heat_cont_mode_enabled =  (heat_cntrl_type_value ==3); //HEAT_CNTRL_TYPE=3
		
		//Shade Value
		boolean shade_value_enabled =  (shade_value); //SHADE=1
		
		//Comfort Cooling setoint
		boolean setp_cool_comf_enabled =  (cntrl_mode_value!=1 && base_setp_select_value == 2); //(CNTRL_MODE<>1) AND (BASE_SETP_SELECT=2)
		
		//Behavior for manual Heatfan override
		boolean heat_fan_man_bhvr_enabled =  heat_fan_man_stage_value; //HEAT_FAN_MAN_STAGE=1
		
		//2 Step hysteresis for Heating
		boolean heat_2step_hyst_enabled =  (heat_cntrl_type_value == 1); // HEAT_CNTRL_TYPE=1
		
		//Heatfan select mode
		boolean heat_fan_mode_enabled =  (heat_cntrl_type_value == 4); // HEAT_CNTRL_TYPE=4
		
		//setpoint increase Standby
		boolean inc_cool_standby_enabled =  (cntrl_mode_value!=1 && base_setp_select_value == 1); //(CNTRL_MODE<>1) AND (BASE_SETP_SELECT=1)
		
		//Standby heating setpoint
		boolean setp_heat_standby_enabled =  (cntrl_mode_value!=2 && base_setp_select_value == 2); //(CNTRL_MODE<>2) AND (BASE_SETP_SELECT=2)
		
		//maximum output (70% - 100%)
		boolean heat_cont_max_enabled =  (heat_cntrl_type_value == 3);  //=HEAT_CNTRL_TYPE=3
		
		//base cooling setpoint
		boolean base_setp_cool_enabled =  (cntrl_mode_value!=1 && base_setp_select_value == 1); //(CNTRL_MODE<>1) AND (BASE_SETP_SELECT=1)
        
		//select mode
		boolean cool_pwm_mode_enabled =  (cool_cntrl_type_value == 2);  //= COOL_CNTRL_TYPE=2
		
		//Heat PWM cycles per hour (3 - 30)
		boolean heat_pwm_cycl_enabled =  (heat_cntrl_type_value == 2);  //=HEAT_CNTRL_TYPE=2
		
		//external Setpoint offset
		boolean ext_offset_enabled =  (setp_crt_value);  //=SETP_CRT = 1
		
		//minimum output (0% - 30%)
		boolean cool_fan_min_enabled =  (cool_cntrl_type_value == 4);   //=COOL_CNTRL_TYPE=4
		
		//Maximum Setpoint
		boolean setp_max_enabled =  (setp_range_value != 1);   //=SETP_RANGE <> 1
		
		//2 step mode for cooling
		boolean cool_2step_mode_enabled =  (cool_cntrl_type_value == 1); // = COOL_CNTRL_TYPE=1
		
		//Heat hyterisis
		boolean add_heat_hyst_enabled =  (add_heat_value); //= ADD_HEAT = 1
		
		//cool hyterisis
		boolean add_cool_hyst_enabled =  (add_cool_value); //= ADD_COOL = 1
		
		//minimum output (0% - 30%)
		boolean cool_cont_min_enabled =  (cool_cntrl_type_value == 3);  //=COOL_CNTRL_TYPE=3
		
		//maximum output (70% - 100%)
		boolean heat_fan_max_enabled =  (heat_cntrl_type_value == 4);  //=HEAT_CNTRL_TYPE=4
		
		//standy heating setpoint reduction
		boolean dec_heat_standby_enabled =  (cntrl_mode_value!=2 && base_setp_select_value == 1); //= (CNTRL_MODE<>2) AND (BASE_SETP_SELECT=1)
		
		//Manual cool fan behavior
		boolean cool_fan_man_bhvr_enabled =  cool_fan_man_stage_value; //= COOL_FAN_MAN_STAGE=1
		
		//MSM emphasis
		boolean msm_emph_enabled =  (msm_temp_value == 3) ;// = MSM_TEMP=3
		
		//Heat minimum pulse duration (0 - 100)
		boolean heat_pwm_min_enabled =  (heat_cntrl_type_value == 2);  // = HEAT_CNTRL_TYPE=2
		
		//2 step cycle for heating
		boolean heat_2step_cycl_enabled =  (heat_cntrl_type_value == 1);  //=HEAT_CNTRL_TYPE=1
		
		//coolfan off with 0% input
		boolean cool_fan_man_off_enabled =  (cool_fan_man_bhvr_value != 1);  //COOL_FAN_MAN_BHVR<>1
		
		//Heat PWM mode select
		boolean heat_pwm_mode_enabled =  (heat_cntrl_type_value == 2);  //=HEAT_CNTRL_TYPE=2
		
		//cool send interval (1min - 20min)
		boolean cool_cont_send_enabled =  (cool_cntrl_type_value == 3);  //= COOL_CNTRL_TYPE=3
		
		//setpoint reduction night heating
		boolean dec_heat_night_enabled =  (cntrl_mode_value!=2 && base_setp_select_value == 1); //= (CNTRL_MODE<>2) AND (BASE_SETP_SELECT=1)
		
		//setpoint offset Frost down level
		boolean setp_frost_dwnl_enabled =  (cntrl_mode_value!=2 && base_setp_select_value == 2); //= (CNTRL_MODE<>2) AND (BASE_SETP_SELECT=2)
		
		//base heating setpoint
		boolean base_setp_heat_enabled =  (cntrl_mode_value!=2 && base_setp_select_value == 1); //= (CNTRL_MODE<>2) AND (BASE_SETP_SELECT=1)
		
		//Setpoint offset Frost 
		boolean setp_frost_enabled =  (cntrl_mode_value!=2 && base_setp_select_value == 1); // =(CNTRL_MODE<>2) AND (BASE_SETP_SELECT=1)
		
		//Setpoint Cycle time
		boolean setp_cyl_time_enabled =  (setp_cyl_value); //=SETP_CYL = 1
		
		//Individual Heating setpoint  
		boolean setp_heat_indvl_enabled =  (cntrl_mode_value!=1 && base_setp_select_value == 2);//  =  (CNTRL_MODE<>1) AND (BASE_SETP_SELECT=2)
		
		//send interval (1min - 20min)
		boolean cool_fan_send_enabled =  (cool_cntrl_type_value == 4); //= COOL_CNTRL_TYPE=4
		
		//Additional Heat hyterisis cycle
		boolean add_heat_cycl_enabled =  (add_heat_value);//=ADD_HEAT = 1
		
		//Additional cool hyterisis  cycle
		boolean add_cool_cycl_enabled =  (add_cool_value);//= ADD_COOL = 1
		
		//coolfan threshold5
		boolean cool_fan_thres5_enabled =  (cool_fan_stages_value == 5) ; //= COOL_FAN_STAGES=5
		
		//coolfan threshold4
		boolean cool_fan_thres4_enabled =  (cool_fan_stages_value >= 4); //COOL_FAN_STAGES>=4
		
		//coolfan threshold3
		boolean cool_fan_thres3_enabled =  (cool_fan_stages_value >= 3); //COOL_FAN_STAGES>=3
		
		//coolfan threshold2
		boolean cool_fan_thres2_enabled =  (cool_fan_stages_value >= 2); //COOL_FAN_STAGES>=2
		
		//coolfan threshold1
		boolean cool_fan_thres1_enabled =  (true); //   = 1
		
		//Cool maximum pulse duration (70-100)
		boolean cool_pwm_max_enabled =  (cool_cntrl_type_value == 2);   //=COOL_CNTRL_TYPE=2
		
		//setpoint increase Night
		boolean inc_cool_night_enabled =  (cntrl_mode_value!=1 && base_setp_select_value == 1);//   = (CNTRL_MODE<>1)AND (BASE_SETP_SELECT=1)
		
		//minimum output (0% - 30%)
		boolean heat_cont_min_enabled =  (heat_cntrl_type_value == 3);    // = HEAT_CNTRL_TYPE=3
		
		//heatfan off with 0% input
		boolean heat_fan_man_off_enabled =  (heat_fan_man_bhvr_value != 1);  // =HEAT_FAN_MAN_BHVR<>1
		
		//2 step mode for heating
		boolean heat_2step_mode_enabled =  (heat_cntrl_type_value == 1);    // = HEAT_CNTRL_TYPE=1
		
		//night heating setpoint
		boolean setp_heat_night_enabled =  (cntrl_mode_value!=2 && base_setp_select_value == 2);    // = (CNTRL_MODE<>2)AND (BASE_SETP_SELECT=2)
		
		//Minimum Setpoint
		boolean setp_min_enabled =  (setp_range_value != 1);    // = SETP_RANGE <> 1
		
		//cool cycles per hour
		boolean cool_cont_cycl_enabled =  (cool_cntrl_type_value == 3);    // = COOL_CNTRL_TYPE=3
		
		//Ext. temp for active offset 
		boolean ext_temp_min_enabled =  (setp_crt_value ) ;  //= SETP_CRT=1
		
		//heat send interval (1min - 20min)
		boolean heat_cont_send_enabled =  (heat_cntrl_type_value == 3);     // = HEAT_CNTRL_TYPE=3
		
		//setpoint reduction night cooling
		boolean setp_cool_night_enabled =  (cntrl_mode_value!=1 && base_setp_select_value == 2);    // = (CNTRL_MODE<>1)AND (BASE_SETP_SELECT=2)
		
		//Heating setpoint
		boolean setp_heat_enabled =  (cntrl_mode_value!=1 && base_setp_select_value == 1);      //  =  (CNTRL_MODE<>1) AND (BASE_SETP_SELECT=1)
		
		//Additional Heat select mode
		boolean add_heat_mode_enabled =  (add_heat_value) ;    // = ADD_HEAT = 1
		
		//Heatfan minimum output (0% - 30%)
		boolean heat_fan_min_enabled =  (heat_cntrl_type_value == 4);      // = HEAT_CNTRL_TYPE=4
		
		//Additional cool select mode
		boolean add_cool_mode_enabled =  (add_cool_value);      // = ADD_COOL=1
		
		//cycles per hour    
		boolean cool_fan_cycl_enabled =  (cool_cntrl_type_value == 4);       // =COOL_CNTRL_TYPE=4
		
		//setpoint reduction standby cooling
		boolean setp_cool_standby_enabled =  (cntrl_mode_value!=1 && base_setp_select_value == 2);       //= (CNTRL_MODE<>1) AND (BASE_SETP_SELECT=2) 
		
		//send interval (1min - 20min)
		boolean heat_fan_send_enabled =  (heat_cntrl_type_value == 4);        // = HEAT_CNTRL_TYPE=4
		
		//Additional heat setpoint
		boolean add_heat_setp_enabled =  (add_heat_value);        //= ADD_HEAT=1
		
		//Additional cool setpoint
		boolean add_cool_setp_enabled =  (add_cool_value);        //ADD_COOL=1
		
		//hystereses 
		boolean cool_2step_hyst_enabled =  (cool_cntrl_type_value == 1);       //COOL_CNTRL_TYPE=1
		
		//Dead Band range
		boolean rng_insens_enabled =  (cntrl_mode_value==3 && base_setp_select_value == 2);         //= (CNTRL_MODE=3) AND (BASE_SETP_SELECT=2)
		
		//heating threshold5
		boolean heat_fan_thres5_enabled =  (heat_fan_stages_value == 5) ; //= HEAT_FAN_STAGES=5
		
		//heatfan threshold4
		boolean heat_fan_thres4_enabled =  (heat_fan_stages_value >= 4); // = HEAT_FAN_STAGES>=4
		
		//heatfan threshold3
		boolean heat_fan_thres3_enabled =  (heat_fan_stages_value >= 3); //= HEAT_FAN_STAGES>=3
		
		//heatfan threshold2
		boolean heat_fan_thres2_enabled =  (heat_fan_stages_value >= 2); // = HEAT_FAN_STAGES>=2
		
		//heatfan threshold1
		boolean heat_fan_thres1_enabled =  (true);    // = 1
		
		//select mode
		boolean cool_cont_mode_enabled =  (cool_cntrl_type_value == 3);       //COOL_CNTRL_TYPE=3
		
		//Coolfan maximum output (70% - 100%)
		boolean cool_fan_max_enabled =  (cool_cntrl_type_value == 4);       // = COOL_CNTRL_TYPE=4
		
	    //Heat cycles per hour   
		boolean heat_cont_cycl_enabled =  (heat_cntrl_type_value == 3);        // = HEAT_CNTRL_TYPE=3
        //reporting interval (1..60)
		boolean act_temp_cyl_time_enabled =  (act_temp_cyl_value);        //  = ACT_TEMP_CYL=1
		
		//watchdog period
		boolean msm_ext_wd_enabled =  (msm_temp_value != 1); //=MSM_TEMP<>1
		
		//default value (0..100)
		boolean msm_ext_bhvr_enabled =  (msm_ext_wd_value != 1); //  =MSM_EXT_WD<>1
				
		//Enable/disable UI  components	
		setEnabled(cool_fan_modeComboBox, cool_fan_mode_enabled);
		// Cool PWM min is enabled only for COOL_CNTRL_TYPE 2. For example, type 3 disables all
		// PWM, two-step and fan cool controls and enables only the five continuous ones.
		setEnabled(cool_pwm_minTextField, cool_pwm_min_enabled);
		setEnabled(cool_cont_maxTextField, cool_cont_max_enabled);
		// Heat side example: HEAT_CNTRL_TYPE 2 enables heat_pwm_cycl, min, max and mode, and
		// disables every two-step, continuous and fan heat control in this list.
		setEnabled(heat_fan_cyclComboBox, heat_fan_cycl_enabled);
		setEnabled(heat_pwm_maxTextField, heat_pwm_max_enabled);
		setEnabled(cool_pwm_cyclTextField, cool_pwm_cycl_enabled);
		// Needs CNTRL_MODE exactly 3 and BASE_SETP_SELECT 1. Mode 1 or 2 disables it whatever the
		// setpoint scheme is.
		setEnabled(rng_heat_coolComboBox, rng_heat_cool_enabled);
		setEnabled(cool_2step_cyclComboBox, cool_2step_cycl_enabled);
		// Example: CNTRL_MODE 1 with BASE_SETP_SELECT 2 enables the heating comfort, standby,
		// night and frost fields and disables the cooling comfort, standby and night fields.
		setEnabled(setp_heat_comfTextField, setp_heat_comf_enabled);
		setEnabled(heat_cont_modeComboBox, heat_cont_mode_enabled);
		setEnabled(shade_valueTextField, shade_value_enabled);
		setEnabled(setp_cool_comfTextField, setp_cool_comf_enabled);
		setEnabled(heat_fan_man_bhvrComboBox, heat_fan_man_bhvr_enabled);
		setEnabled(heat_2step_hystComboBox, heat_2step_hyst_enabled);
		setEnabled(heat_fan_modeComboBox, heat_fan_mode_enabled);
		// Example: CNTRL_MODE 2 with BASE_SETP_SELECT 1 enables base_setp_cool and both cooling
		// increases, and disables base_setp_heat, both heating reductions and setp_frost.
		setEnabled(inc_cool_standbyComboBox, inc_cool_standby_enabled);
		setEnabled(setp_heat_standbyTextField, setp_heat_standby_enabled);
		setEnabled(heat_cont_maxTextField, heat_cont_max_enabled);
		setEnabled(base_setp_coolTextField, base_setp_cool_enabled);
		setEnabled(cool_pwm_modeComboBox, cool_pwm_mode_enabled);
		setEnabled(heat_pwm_cyclTextField, heat_pwm_cycl_enabled);
		// EXT_OFFSET and EXT_TEMP_MIN both follow only the SETP_CRT configuration flag.
		setEnabled(ext_offsetTextField, ext_offset_enabled);
		setEnabled(cool_fan_minTextField, cool_fan_min_enabled);
		// SETP_RANGE 1 disables both setp_max and setp_min, and values 2 to 5 enable both.
		setEnabled(setp_maxComboBox, setp_max_enabled);
		setEnabled(cool_2step_modeComboBox, cool_2step_mode_enabled);
		setEnabled(add_heat_hystComboBox, add_heat_hyst_enabled);
		setEnabled(add_cool_hystComboBox, add_cool_hyst_enabled);
		setEnabled(cool_cont_minTextField, cool_cont_min_enabled);
		setEnabled(heat_fan_maxTextField, heat_fan_max_enabled);
		setEnabled(dec_heat_standbyComboBox, dec_heat_standby_enabled);
		setEnabled(cool_fan_man_bhvrComboBox, cool_fan_man_bhvr_enabled);
		// Enabled only when MSM_TEMP is exactly 3, whereas msm_ext_wd needs MSM_TEMP other than 1.
		setEnabled(msm_emphTextField, msm_emph_enabled);
		setEnabled(heat_pwm_minTextField, heat_pwm_min_enabled);
		setEnabled(heat_2step_cyclComboBox, heat_2step_cycl_enabled);
		// Driven by the form value COOL_FAN_MAN_BHVR and not by COOL_FAN_MAN_STAGE. It can
		// therefore be enabled while the behaviour box itself is disabled.
		setEnabled(cool_fan_man_offComboBox, cool_fan_man_off_enabled);
		setEnabled(heat_pwm_modeComboBox, heat_pwm_mode_enabled);
		setEnabled(cool_cont_sendTextField, cool_cont_send_enabled);
		setEnabled(dec_heat_nightComboBox, dec_heat_night_enabled);
		setEnabled(setp_frost_dwnlTextField, setp_frost_dwnl_enabled);
		setEnabled(base_setp_heatTextField, base_setp_heat_enabled);
		setEnabled(setp_frostTextField, setp_frost_enabled);
		setEnabled(setp_cyl_timeTextField, setp_cyl_time_enabled);
		// The box and its text field share one condition. The field also needs the box to be
		// clear, so a selected box disables the field even when the condition holds.
		setEnabled(setp_heat_indvlCheckBox, setp_heat_indvl_enabled);
		setEnabled(setp_heat_indvlTextField, setp_heat_indvl_enabled && !setp_heat_indvlCheckBoxChecked);
		setEnabled(cool_fan_sendTextField, cool_fan_send_enabled);
		setEnabled(add_heat_cyclComboBox, add_heat_cycl_enabled);
		setEnabled(add_cool_cyclComboBox, add_cool_cycl_enabled);
		// Example with COOL_FAN_STAGES 5: all five thresholds are enabled. A value above 5 would
		// enable threshold 4 but not 5, because threshold 5 tests for equality.
		setEnabled(cool_fan_thres5TextField, cool_fan_thres5_enabled);
		setEnabled(cool_fan_thres4TextField, cool_fan_thres4_enabled);
		setEnabled(cool_fan_thres3TextField, cool_fan_thres3_enabled);
		setEnabled(cool_fan_thres2TextField, cool_fan_thres2_enabled);
		setEnabled(cool_fan_thres1TextField, cool_fan_thres1_enabled);
		setEnabled(cool_pwm_maxTextField, cool_pwm_max_enabled);
		setEnabled(inc_cool_nightComboBox, inc_cool_night_enabled);
		setEnabled(heat_cont_minTextField, heat_cont_min_enabled);
		setEnabled(heat_fan_man_offComboBox, heat_fan_man_off_enabled);
		setEnabled(heat_2step_modeComboBox, heat_2step_mode_enabled);
		setEnabled(setp_heat_nightTextField, setp_heat_night_enabled);
		setEnabled(setp_minComboBox, setp_min_enabled);
		setEnabled(cool_cont_cyclComboBox, cool_cont_cycl_enabled);
		setEnabled(ext_temp_minTextField, ext_temp_min_enabled);
		setEnabled(heat_cont_sendTextField, heat_cont_send_enabled);
		setEnabled(setp_cool_nightTextField, setp_cool_night_enabled);
		// SETP_HEAT uses CNTRL_MODE other than 1 with BASE_SETP_SELECT 1. The text field is
		// enabled only while setp_heatCheckBox is clear.
		setEnabled(setp_heatCheckBox, setp_heat_enabled);
		setEnabled(setp_heatTextField, setp_heat_enabled && !setp_heatCheckBoxChecked);
		setEnabled(add_heat_modeComboBox, add_heat_mode_enabled);
		setEnabled(heat_fan_minTextField, heat_fan_min_enabled);
		setEnabled(add_cool_modeComboBox, add_cool_mode_enabled);
		setEnabled(cool_fan_cyclComboBox, cool_fan_cycl_enabled);
		setEnabled(setp_cool_standbyTextField, setp_cool_standby_enabled);
		setEnabled(heat_fan_sendTextField, heat_fan_send_enabled);
		setEnabled(add_heat_setpTextField, add_heat_setp_enabled);
		setEnabled(add_cool_setpTextField, add_cool_setp_enabled);
		setEnabled(cool_2step_hystComboBox, cool_2step_hyst_enabled);
		// Needs CNTRL_MODE 3 and BASE_SETP_SELECT 2. Together with rng_heat_cool, at most one
		// range box is enabled.
		setEnabled(rng_insensComboBox, rng_insens_enabled);
		setEnabled(heat_fan_thres5TextField, heat_fan_thres5_enabled);
		setEnabled(heat_fan_thres4TextField, heat_fan_thres4_enabled);
		setEnabled(heat_fan_thres3TextField, heat_fan_thres3_enabled);
		setEnabled(cool_cont_modeComboBox, cool_cont_mode_enabled);
		setEnabled(heat_fan_thres2TextField, heat_fan_thres2_enabled);
		setEnabled(heat_fan_thres1TextField, heat_fan_thres1_enabled);
		setEnabled(cool_fan_maxTextField, cool_fan_max_enabled);
		setEnabled(heat_cont_cyclComboBox, heat_cont_cycl_enabled);
		// Follows the form value ACT_TEMP_CYL, as stateChanged does for the same box.
		setEnabled(act_temp_cyl_timeTextField, act_temp_cyl_time_enabled);
		setEnabled(msm_ext_wdComboBox, msm_ext_wd_enabled);
		// Uses the form value MSM_EXT_WD even when msm_ext_wdComboBox itself is disabled because
		// MSM_TEMP is 1.
		setEnabled(msm_ext_bhvrTextField, msm_ext_bhvr_enabled);
                

    
}

	/**
	 * Passes each change to the base class first, then re-applies only the rules whose source is a
	 * control on this form, scoped to the event's session. Configuration-driven rules are not
	 * re-evaluated here. Seven controls have branches; any other change gets only the base call
	 * and the notification.
	 */
	public void stateChanged(ChangeEvent event) {
		
		// call super method!!!
		super.stateChanged(event);
		
		// get changed component
		WComponent cmp = event.getWComponent();
		// The session id makes each setEnabled call below affect only the session that made the
		// change, unlike the calls in updateDependentComponents.
		String sessionId = event.getSessionId();

		// get components state
		String value = event.getValue();
		
		// update dependencies
		if (cmp == shadeCheckBox) {
			// A check box value counts as enabled only when it is exactly the string "true". value
			// must not be null here.
			boolean shade_value_enabled = value.equals("true");
			setEnabled(shade_valueTextField, shade_value_enabled, sessionId);
		} else if (cmp == act_temp_cylCheckBox) {
			boolean act_temp_cyl_time_enabled = value.equals("true");
			setEnabled(act_temp_cyl_timeTextField, act_temp_cyl_time_enabled, sessionId);
		}else if  (cmp == msm_ext_wdComboBox) {
			// Byte.parseByte throws NumberFormatException for text that is not a byte, and nothing
			// here catches it. For "2" it yields 2, which enables the field.
			byte msm_ext_wd_value = Byte.parseByte(value);
			boolean msm_ext_bhvr_enabled  =  (msm_ext_wd_value != 1); //MSM_EXT_WD<>1
			setEnabled(msm_ext_bhvrTextField, msm_ext_bhvr_enabled, sessionId);
		}else if  (cmp == setpRangeComboBox) {
			// Example: choosing option 1 gives 1 and disables both min and max boxes, while
			// choosing 3 enables both.
			byte setp_range_value = Byte.parseByte(value);
			boolean setp_max_enabled  =  (setp_range_value != 1); //SETP_RANGE <> 1
			boolean setp_min_enabled  =  (setp_range_value != 1); //SETP_RANGE <> 1
			setEnabled(setp_maxComboBox, setp_max_enabled , sessionId);
			setEnabled(setp_minComboBox, setp_min_enabled , sessionId);
		}else if  (cmp == cool_fan_man_bhvrComboBox) {
			// A value of 1 disables cool_fan_man_offComboBox; 2 or 3 enables it.
			byte cool_fan_man_bhvr_value = Byte.parseByte(value);
			boolean cool_fan_man_off_enabled  =  (cool_fan_man_bhvr_value != 1); //COOL_FAN_MAN_BHVR<>1
			setEnabled(cool_fan_man_offComboBox, cool_fan_man_off_enabled , sessionId);
		}else if  (cmp == setp_cylCheckBox) {
			// Same "true" test as the other check box branches. The interval field follows the box
			// directly.
			boolean setp_cyl_value = value.equals("true");
			boolean setp_cyl_time_enabled  =  (setp_cyl_value); //=SETP_CYL = 1
			setEnabled(setp_cyl_timeTextField, setp_cyl_time_enabled , sessionId);
		}else if  (cmp == heat_fan_man_bhvrComboBox) {
			// Mirrors the cooling branch: a heat fan behaviour of 1 disables
			// heat_fan_man_offComboBox.
			byte heat_fan_man_bhvr_value = Byte.parseByte(value);
			boolean heat_fan_man_off_enabled  =  (heat_fan_man_bhvr_value != 1); // =HEAT_FAN_MAN_BHVR<>1
			setEnabled(heat_fan_man_offComboBox, heat_fan_man_off_enabled , sessionId);
		}

		// send notification to web instance
		WebAppActivator.notifyChannel();

	}
}
