package com.microchip.crownking.edc;

import com.microchip.crownking.FDOM;

import java.util.logging.Logger;

import org.w3c.dom.Node;

public class Power extends edcDendron
{
	private static final Logger logger = PackageLoggingImpl.getInstance().getLogger();
	// VPP Info
    protected boolean hasHighVoltageMCLR = false;//VPP special function exists
    protected boolean hasHighVoltageMCLR2 = false;//VPP special function exists
	protected boolean sharesPowerSupply = false;//VPP shares the same supply as VDD
    protected float fVppMinVoltage = 0.0f;//VPPMIN
    protected float fVppMaxVoltage = 0.0f; //VPPMAX
	protected float fVppDefaultVoltage = 0.0f;

	//VDD Info
	protected float fVddMinVoltage = 0.0f;//VDDMIN
	protected float fVddMaxVoltage = 0.0f;//VDDMAX
	protected float fVddDefaultVoltage = 0.0f;//VDDDEFAULT
	//VDD Max Voltage of operation for Default Fuse Values
	protected float fVddMaxDefaultVoltage = 0.0f;//VDDMAXDEFAULT
	//VDD Min Voltage of operation for Default Fuse Values
	protected float fVddMinDefaultVoltage = 0.0f;//VDDMINDEFAULT


	public Power(Node Power_node){
		node = Power_node;

		// With a null node, all flags stay false and all voltages stay 0.
		if(Power_node == null)
			return;

		hasHighVoltageMCLR = FDOM.get2(Power_node, "hashighvoltagemclr", FDOM.STRING2BOOLEAN, false);
		hasHighVoltageMCLR2 = FDOM.get2(Power_node, "hashighvoltagemclr2", FDOM.STRING2BOOLEAN, false);
		sharesPowerSupply = FDOM.get2(Power_node, "sharespowersupply", FDOM.STRING2BOOLEAN, false);

		// If VDD is missing, the VDD values stay 0, and VPP then falls back to those zeros.
		Node VDD_node = FDOM.first(node, "VDD");
		if(VDD_node == null){
			logger.warning("Cannot find a <edc:VDD> element.");
		} else {
			//VDD Min Voltage of operation
			fVddMinVoltage = FDOM.get2(VDD_node, "minvoltage", FDOM.STRING2FLOAT, 0f);

			//VDD Max Voltage of operation
			fVddMaxVoltage = FDOM.get2(VDD_node, "maxvoltage", FDOM.STRING2FLOAT, 0f);

			//VDD Default Voltage of operation
			fVddDefaultVoltage = FDOM.get2(VDD_node, "nominalvoltage", FDOM.STRING2FLOAT, 0f);

			//VDD Min Voltage of operation for Default Fuse Values
			fVddMinDefaultVoltage = FDOM.get2(VDD_node, "mindefaultvoltage", FDOM.STRING2FLOAT, fVddMinVoltage);
	
			//VDD Max Voltage of operation for Default Fuse Values
			fVddMaxDefaultVoltage = FDOM.get2(VDD_node, "maxdefaultvoltage", FDOM.STRING2FLOAT, fVddMaxVoltage);
		}

		// VPP is read after VDD because every VPP attribute defaults to its VDD counterpart. For
		// example, a VPP element with only maxvoltage="9.0" takes its min and default voltages
		// from VDD.
		Node VPP_node = FDOM.first(node, "VPP");
		if(VPP_node == null){
			// no VPP defined: VPP follows the VDD values
			fVppDefaultVoltage = fVddDefaultVoltage;
			fVppMaxVoltage = fVddMaxVoltage;
			fVppMinVoltage = fVddMinVoltage;
		} else {
			//VPP Default Voltage
			fVppDefaultVoltage = FDOM.get2(VPP_node, "defaultvoltage", FDOM.STRING2FLOAT, fVddDefaultVoltage);

			//VPP Max Voltage
			fVppMaxVoltage = FDOM.get2(VPP_node, "maxvoltage", FDOM.STRING2FLOAT, fVddMaxVoltage);

			//VPP Min Voltage
			fVppMinVoltage = FDOM.get2(VPP_node, "minvoltage", FDOM.STRING2FLOAT, fVddMinVoltage);
		}
	}

	public boolean hasHighVoltageMCLR() { return hasHighVoltageMCLR; }
	public boolean hasHighVoltageMCLR2() { return hasHighVoltageMCLR2; }

	public float getVppMaxVoltage() { return fVppMaxVoltage; }
	public float getVppMinVoltage() { return fVppMinVoltage; }
	public float getVppDefaultVoltage() { return fVppDefaultVoltage; }

	public float getVddMaxVoltage() { return fVddMaxVoltage; }
	public float getVddMinVoltage() { return fVddMinVoltage; }
	public float getVddDefaultVoltage() { return fVddDefaultVoltage; }
	public float getVddMaxDefaultVoltage() { return fVddMaxDefaultVoltage; }
	public float getVddMinDefaultVoltage() { return fVddMinDefaultVoltage; }

	public boolean sharesPowerSupply() { return sharesPowerSupply; }
}
