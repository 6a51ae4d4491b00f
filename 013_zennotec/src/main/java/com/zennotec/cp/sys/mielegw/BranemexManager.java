package com.zennotec.cp.sys.mielegw;

/**
 * This class contains methods to ease work with Branemex at2000 gateway. 
 * Apart of it there is a list of all possible Branemex appliance types are defined. 
 */
public abstract class BranemexManager {

	/**
	 * Filter for UID search - search Branemex UID for Washing Machine.
	 */
	public static final String Type_Washing_Machine = "WM";

	/**
	 * Filter for UID search - search Branemex UID for Tumble Dryer.
	 */
	public static final String Type_Tumble_Dryer = "TD";

	/**
	 * Filter for UID search - search Branemex UID for Dishwasher.
	 */
	public static final String Type_Dishwasher = "DW";

	/**
	 * Filter for UID search - search Branemex UID for Oven.
	 */
	public static final String Type_Oven = "OV";

	/**
	 * Filter for UID search - search Branemex UID for Steam Oven.
	 */
	public static final String Type_Steam_Oven = "ST";

	/**
	 * Filter for UID search - search Branemex UID for Steam Oven Combi.
	 */
	public static final String Type_Steam_Oven_Combi = "STX";


	/**
	 * Filter for UID search - search Branemex UID for Oven Microwave.
	 */
	public static final String Type_Oven_Microwave = "MW";

	/**
	 * Filter for UID search - search Branemex UID for Coffe maker.
	 */
	public static final String Type_Cofee_Maker = "CM";


	/**
	 * Filter for UID search - search Branemex UID for Hob.
	 */
	public static final String Type_Hob = "HB";

	/**
	 * Filter for UID search - search Branemex UID for Hood.
	 */
	public static final String Type_Hood = "HO";


	/**
	 * Filter for UID search - search Branemex UID for Fridge.
	 */
	public static final String Type_Fridge = "FR";

	/**
	 * Filter for UID search - search Branemex UID for Freezer.
	 */
	public static final String Type_Freezer = "FZ";

	/**
	 * Filter for UID search - search Branemex UID for Fridge Freezer.
	 */
	public static final String Type_Fridge_Freezer = "FR/FZ";

	/**
	 * Filter for UID search - search Branemex UID for Wine Cabinet.
	 */
	public static final String Type_Wine_Cabinet = "WC";


	/**
	 * Filter for UID search - search Branemex UID for general Homebus device.
	 */
	public static final String Type_General_Device = "general";

	/**
	 * Document class for Washing Machine. Device ID = 22020.
	 */
	public static final int Class_Washing_Machine = 22020;

	/**
	 * Document class for Tumble Dryer. Device ID = 22018.
	 */
	public static final int Class_Tumble_Dryer = 22018;

	/**
	 * Document class for Dishwasher. Device ID = 22017.
	 */
	public static final int Class_Dishwasher = 22017;


	/**
	 * Document class for Oven. Device ID = 24070.
	 */
	public static final int Class_Oven = 24070;

	/**
	 * Document class for Steam Oven. Device ID = 24072.
	 */
	public static final int Class_Steam_Oven = 24072;

	/**
	 * Document class for Steam Oven Combi. Device ID = 24072.
	 */
	public static final int Class_Steam_Oven_Combi = 24072;

	/**
	 * Document class for Oven Microwave. Device ID = 24070.
	 */
	public static final int Class_Oven_Microwave = 24070;

	/**
	 * Document class for Coffee maker. Device ID = 24074.
	 */
	public static final int Class_Cofee_Maker = 24074;


	/**
	 * Document class for Hob. Device ID = 24067.
	 */
	public static final int Class_Hob = 24067;


	/**
	 * Document class for Hood. Device ID = 24068.
	 */
	public static final int Class_Hood = 24068;


	/**
	 * Document class for Fridge. Device ID = 26115.
	 */
	public static final int Class_Fridge = 26115;

	/**
	 * Document class for Freezer. Device ID = 26114.
	 */
	public static final int Class_Freezer = 26114;

	/**
	 * Document class for Fridge Freezer. Device ID = 26113.
	 */
	public static final int Class_Fridge_Freezer = 26113;

	/**
	 * Document class for Wine Cabinet. Device ID = 26116.
	 */
	public static final int Class_Wine_Cabinet = 26116;


	/**
	 * Document class for general Homebus device. Device ID = 0.
	 */
	public static final int Class_General_Device = 0;

	/**
	 * Full control unit types, as compared by typeToName. Oven and steam variants follow the forms
	 * tested by isMicrowave and isSteamOvenCombi, e.g. "OV_H5000_BM" and "ST_X5000C".
	 */
	public static final String Fulltype_Dishwasher = "DW_G1000";

	public static final String Fulltype_Washing_Machine_2 = "WM_W2889";

	public static final String Fulltype_Washing_Machine_3 = "WM_W3889";

	public static final String Fulltype_Tumble_Dryer = "TD_T4898";

	public static final String Fulltype_Fridge_Freezer = "KFN_8767";

	public static final String Fulltype_Freezer = "BranemexFZ";

	public static final String Fulltype_Fridge = "BranemexRE";

	public static final String Fulltype_Wine_Cabinet = "BranemexWC";

	public static final String Fulltype_Oven_4000 = "OV_H4000";

	public static final String Fulltype_Oven_4680 = "OV_H4680";

	public static final String Fulltype_Oven_Microwave_4680 = "OV_H4680_BM";

	public static final String Fulltype_Oven_5000 = "OV_H5000";

	public static final String Fulltype_Oven_Microwave_5000 = "OV_H5000_BM";

	public static final String Fulltype_Steam_Oven_Combi_4000 = "ST_X4000C";

	public static final String Fulltype_Steam_Oven_5000 = "ST_X5000";

	public static final String Fulltype_Steam_Oven_Combi_5000 = "ST_X5000C";

	public static final String Fulltype_Hob = "HB_KM_549_554";

	public static final String Fulltype_Induction_Hob = "IH_KM_549_554";

	public static final String Fulltype_Hood = "hood";

	public static final String Fulltype_Cofee_System = "coffeesystem";

	public static final String Fulltype_General_Device = "general";


	/**
	 * Scan BRANEMEX Homebus gateway for previously created UIDs. Scan for specific
	 * appliance type and delivers ALL founded UIDs For example: It can be used 
	 * directly to generate list of all founded and available Washing Machines.
	 * 
	 * @param gatewayURL
	 *            address of BRANEMEX Homebus gateway
	 * @param applianceType
	 *            a class of appliance to filter. One of defined constants
	 *            Type_*
	 * 
	 * @return Array of UIDs of appliances
	 */
	public abstract String[] scanAvailableUIDs( String gatewayURL, String applianceType );

	/**
	 * Byte overload: applianceType is an index into the types table (0 to 14) rather than a Type_*
	 * string.
	 */
	public abstract String[] scanAvailableUIDs( String gatewayURL, byte applianceType );


	/**
	 * Scan using defined earlier configurations. Scan BRANEMEX Homebus gateway for
	 * previously created UIDs. Scan for specific appliance type and delivers ALL
	 * founded UIDs For example: It can be used directly to generate list of all
	 * founded and available Washing Machines.
	 * 
	 * @param applianceType
	 *            a class of appliance to filter. One of defined constants
	 *            Type_*
	 * 
	 * @exception NullPointerException
	 *                thrown if method is used when is not possible to obtain
	 *                configured one.
	 *                
	 * @return Array of UIDs of appliances
	 */
	public abstract String[] scanAvailableUIDs( String applianceType );

	/**
	 * Same as the String form, with applianceType given as an index into the types table.
	 */
	public abstract String[] scanAvailableUIDs( byte applianceType );


	/**
	 * Scan using defined earlier configurations. Scan BRANEMEX Homebus gateway for
	 * appliances of a specific appliance type and delivers ALL found ones.
	 * 
	 * @param applianceType
	 *            a class of appliance to filter. One of defined constants
	 *            Type_*
	 * 
	 * @exception NullPointerException
	 *                thrown if method is used when is not possible to obtain
	 *                configured one.
	 *                
	 * @return Array of matching appliances
	 */
	public abstract BranemexAppliance[] scanAvailableAppliances( String applianceType );


	/**
	 * Scan BRANEMEX Homebus gateway for appliances of a specific appliance type
	 * and delivers ALL found ones.
	 * 
	 * @param gatewayURL
	 *            address of BRANEMEX Homebus gateway
	 * @param applianceType
	 *            a class of appliance to filter. One of defined constants
	 *            Type_*
	 * 
	 * @return Array of matching appliances
	 */
	public abstract BranemexAppliance[] scanAvailableAppliances( String gatewayURL, String applianceType );


	/**
	 * Scan using defined earlier configurations. Checks what's appliance type
	 * for defined appliance ID of BRANEMEX Homebus gateway.
	 * 
	 * @param applianceUID
	 *            appliance ID to search for type
	 * 
	 * @return scanned appliance type represented as one of defined constants
	 *         Type_* or <code>null</code> if appropriate appliance not found
	 * @exception NullPointerException
	 *                thrown if method is used when is not possible to obtain
	 *                configured one.
	 */
	public abstract String scanApplianceType( String applianceUID );


	/**
	 * Scan BRANEMEX Homebus gateby for previously created UIDs.
	 * Checks what's appliance type for defined appliance ID of BRANEMEX Homebus gateway.
	 * 
	 * @param gatewayURL
	 *            address of BRANEMEX Homebus gateway
	 * @param applianceUID
	 *            appliance ID to search for type
	 * 
	 * @return scanned appliance type represented as one of defined constants
	 *         Type_* or <code>null</code> if appropriate appliance not found
	 */
	public abstract String scanApplianceType( String gatewayURL, String applianceUID );


	/**
	 * Convert appliance type to name fit for viewing by end user.
	 * 
	 * @param applianceType
	 *            Fulltype_* constants
	 * @return name of appliance
	 */
	public String typeToName( String applianceType ) {
		// Null gives an empty name. Unknown types fall through to a generic label.
		if( applianceType == null ) return "";

		if( applianceType.equals( BranemexManager.Fulltype_Dishwasher ) ) {
			return "Dishwasher";
		}
		if( applianceType.equals( BranemexManager.Fulltype_Oven_4000 ) ) {
			return "Oven";
		}
		if( applianceType.equals( BranemexManager.Fulltype_Oven_4680 ) ) {
			return "Oven";
		}
		if( applianceType.equals( BranemexManager.Fulltype_Oven_5000 ) ) {
			return "Oven";
		}
		if( applianceType.equals( BranemexManager.Fulltype_Oven_Microwave_4680 ) ) {
			return "Oven Microwave";
		}
		if( applianceType.equals( BranemexManager.Fulltype_Oven_Microwave_5000 ) ) {
			return "Oven Microwave";
		}

		// The plain 4000 steam oven is matched by a literal, as no constant exists for it.
		if( applianceType.equals( "ST_X4000" ) ) {
			return "Steam Oven";
		}

		if( applianceType.equals( BranemexManager.Fulltype_Steam_Oven_5000 ) ) { 
			return "Steam Oven";
		}

		if( applianceType.equals( BranemexManager.Fulltype_Steam_Oven_Combi_4000 ) ) { 
			return "Steam Combi";
		}

		if( applianceType.equals( BranemexManager.Fulltype_Steam_Oven_Combi_5000 ) ) { 
			return "Steam Combi";
		}

		if( applianceType.equals( BranemexManager.Fulltype_Washing_Machine_2 ) ) {
			return "Washing Machine";
		}

		if( applianceType.equals( BranemexManager.Fulltype_Washing_Machine_3 ) ) {
			return "Washing Machine";
		}


		if( applianceType.equals( BranemexManager.Fulltype_Fridge_Freezer ) ) {
			return "Fridge Freezer";
		}

		if( applianceType.equals( BranemexManager.Fulltype_Wine_Cabinet ) ) {
			return "Wine Cabinet";
		}
		if( applianceType.equals( BranemexManager.Fulltype_Freezer ) ) {
			return "Freezer";
		}
		if( applianceType.equals( BranemexManager.Fulltype_Fridge ) ) {
			return "Fridge";
		}

		if( applianceType.equals( BranemexManager.Fulltype_Tumble_Dryer ) ) {
			return "Tumble Dryer";
		}
		if( applianceType.equals( BranemexManager.Fulltype_Tumble_Dryer ) ) {
			return "Tumble Dryer";
		}
		if( applianceType.equals( BranemexManager.Fulltype_Hob ) ) {
			return "Hob";
		}
		if( applianceType.equals( BranemexManager.Fulltype_Induction_Hob ) ) {
			return "Hob";
		}
		if( applianceType.equals( BranemexManager.Fulltype_Hood ) ) {
			return "Hood";
		}
		if( applianceType.equals( BranemexManager.Fulltype_Cofee_System ) ) {
			return "Coffee System";
		}

		// Example: "XYZ" yields "General device XYZ".
		return "General device " + applianceType;
	}


	/**
	 * Convert appliance class to its short type string.
	 * 
	 * @param deviceClass class to convert
	 * @return appliance type, one of Type_* constants
	 */
	public static String classToType( int deviceClass ) {
		// Oven and microwave share 24070, and steam oven and combi share 24072. Java rejects
		// duplicate case labels, so only OV and ST are returned here; MW or STX must be found from
		// the control unit type.
		switch ( deviceClass ) {
		case Class_Dishwasher: return BranemexManager.Type_Dishwasher;
		case Class_Oven: return BranemexManager.Type_Oven;
		case Class_Washing_Machine: return BranemexManager.Type_Washing_Machine;
		case Class_Steam_Oven: return BranemexManager.Type_Steam_Oven;
		case Class_Wine_Cabinet: return BranemexManager.Type_Wine_Cabinet;
		case Class_Freezer: return BranemexManager.Type_Freezer;
		case Class_Fridge: return BranemexManager.Type_Fridge;
		case Class_Tumble_Dryer: return BranemexManager.Type_Tumble_Dryer;
		case Class_Hob: return BranemexManager.Type_Hob;
		case Class_Hood: return BranemexManager.Type_Hood;
		case Class_Cofee_Maker: return BranemexManager.Type_Cofee_Maker;
		case Class_Fridge_Freezer: return BranemexManager.Type_Fridge_Freezer;
		case Class_General_Device: return BranemexManager.Type_General_Device;
		}
		// Unknown classes map to general, including Integer.MIN_VALUE from an unparsable class.
		return BranemexManager.Type_General_Device;
	}

	/**
	 * Convert string representation of Branemex appliance type into appliance class ID. 
	 * 
	 * @param deviceType type of device, one of Type_* constants
	 * @return appliance class ID value
	 */
	public static int typeToClass( String deviceType ) {
		// Throws NullPointerException on null. MW and STX give the same class as OV and ST, so the
		// class value cannot tell them apart.
		if( deviceType.equals( BranemexManager.Type_Washing_Machine ) ) {
			return Class_Washing_Machine;
		}
		if( deviceType.equals( BranemexManager.Type_Tumble_Dryer ) ) {
			return Class_Tumble_Dryer;
		}
		if( deviceType.equals( BranemexManager.Type_Dishwasher ) ) {
			return Class_Dishwasher;
		}
		if( deviceType.equals( BranemexManager.Type_Oven ) ) {
			return Class_Oven;
		}
		if( deviceType.equals( BranemexManager.Type_Steam_Oven ) ) {
			return Class_Steam_Oven;
		}
		if( deviceType.equals( BranemexManager.Type_Steam_Oven_Combi ) ) {
			return Class_Steam_Oven_Combi;
		}
		if( deviceType.equals( BranemexManager.Type_Oven_Microwave ) ) {
			return Class_Oven_Microwave;
		}
		if( deviceType.equals( BranemexManager.Type_Cofee_Maker ) ) {
			return Class_Cofee_Maker;
		}
		if( deviceType.equals( BranemexManager.Type_Hob ) ) {
			return Class_Hob;
		}
		if( deviceType.equals( BranemexManager.Type_Hood ) ) {
			return Class_Hood;
		}
		if( deviceType.equals( BranemexManager.Type_Fridge ) ) {
			return Class_Fridge;
		}
		if( deviceType.equals( BranemexManager.Type_Freezer ) ) {
			return Class_Freezer;
		}
		if( deviceType.equals( BranemexManager.Type_Fridge_Freezer ) ) {
			return Class_Fridge_Freezer;
		}
		if( deviceType.equals( BranemexManager.Type_Wine_Cabinet ) ) {
			return Class_Wine_Cabinet;
		}
		if( deviceType.equals( BranemexManager.Type_General_Device ) ) {
			return Class_General_Device;
		}
		// Unknown type strings give 0, the same as general.
		return Class_General_Device;
	}


	/**
	 * The order defines the byte type index: 0 general, 1 WM, 2 TD, 3 DW, 4 OV, 5 ST, 6 STX, 7 MW,
	 * 8 CM, 9 HB, 10 HO, 11 FR, 12 FZ, 13 FR/FZ, 14 WC. Reordering changes what existing indexes
	 * mean.
	 */
	private static String[] types = { Type_General_Device, Type_Washing_Machine, Type_Tumble_Dryer, Type_Dishwasher, 
		Type_Oven, Type_Steam_Oven, Type_Steam_Oven_Combi, Type_Oven_Microwave, Type_Cofee_Maker, Type_Hob, 
		Type_Hood, Type_Fridge, Type_Freezer, Type_Fridge_Freezer, Type_Wine_Cabinet };

	public static String getTypeByTypeIndex( int index ) {
		// The bound 14 is the last index of the 15-entry table; keep the check and the table in
		// step.
		if( index < 0 || index > 14 ) throw new IllegalArgumentException( "not valid type index must be in range [0 .. 14]" );
		return types[ index ];
	}


	/**
	 * Checks whether the control unit type denotes a Steam Oven Combi.
	 * 
	 * @param cuType type of Control Unit of appliance as it comes through Homebus gateway.
	 * @return <code>true</code> if Steam Oven Combi or <code>false</code> otherwise.
	 */
	public static boolean isSteamOvenCombi( String cuType ) {
		// Throws rather than returning false, so callers must supply a type.
		if( cuType == null ) throw new IllegalArgumentException( "Control unit type not specified" );
		// Example: "ST_X5000C" is a combi, "ST_X5000" is not.
		return cuType.startsWith( "ST_X" ) && cuType.endsWith( "C" );
	}


	/**
	 * Checks whether the control unit type denotes an Oven Microwave.
	 * 
	 * @param cuType type of Control Unit of appliance as it comes through Homebus gateway.
	 * @return <code>true</code> if Oven Microwave or <code>false</code> otherwise.
	 */
	public static boolean isMicrowave( String cuType ) {
		if( cuType == null ) throw new IllegalArgumentException( "Control unit type not specified" );
		// Example: "OV_H4680_BM" is a microwave, "OV_H4680" is not.
		return cuType.startsWith( "OV_H" ) && cuType.endsWith( "_BM" );
	}

	/**
	 * Refines a class match by control unit type. A microwave cuType matches only MW, and MW
	 * matches only a microwave cuType; the same holds for a combi cuType and STX. Pairs involving
	 * neither give true. Examples: (OV, OV_H5000_BM) false, (STX, ST_X5000C) true. A null cuType
	 * throws IllegalArgumentException.
	 */
	public static boolean additionalTypeCheck( String applianceType, String cuType ) {
		if( isMicrowave( cuType ) ) {
			return applianceType.equals( Type_Oven_Microwave );
		} else if( applianceType.equals( Type_Oven_Microwave ) ) {
			return isMicrowave( cuType );
		}

		// Reached only when neither the cuType nor the requested type is a microwave.
		if( isSteamOvenCombi( cuType ) ) {
			return applianceType.equals( Type_Steam_Oven_Combi );
		} else if( applianceType.equals( Type_Steam_Oven_Combi ) ) {
			return isSteamOvenCombi( cuType );
		}

		return true;
	}
	
	private static void additionalTypeCheckTest( String applianceType, String cuType ) {
		boolean result = additionalTypeCheck( applianceType, cuType );
		System.out.println( ( result ? "MATCH" : "NO MATCH" ) + " appliance:" + applianceType + ", cuType:" + cuType );
	}


	/**
	 * Prints MATCH or NO MATCH for each pair. OV and ST match only the first cuType of their pair;
	 * MW and STX match only the second.
	 */
	public static void main( String[] args ) {
		System.out.println( "\nSimulating search for UID of normal oven" );
		additionalTypeCheckTest( Type_Oven, "OV_H5000" );
		additionalTypeCheckTest( Type_Oven, "OV_H5000_BM" );

		System.out.println( "\nSimulating search for UID of microwave" );
		additionalTypeCheckTest( Type_Oven_Microwave, "OV_H5000" );
		additionalTypeCheckTest( Type_Oven_Microwave, "OV_H5000_BM" );

		System.out.println( "\nSimulating search for UID of steam oven" );
		additionalTypeCheckTest( Type_Steam_Oven, "ST_X5000" );
		additionalTypeCheckTest( Type_Steam_Oven, "ST_X5000C" );

		System.out.println( "\nSimulating search for UID of steam oven combi" );
		additionalTypeCheckTest( Type_Steam_Oven_Combi, "ST_X5000" );
		additionalTypeCheckTest( Type_Steam_Oven_Combi, "ST_X5000C" );
	}


}
