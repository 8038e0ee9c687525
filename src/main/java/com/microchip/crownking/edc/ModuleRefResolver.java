/*
 * Rewrites register definitions according to the ModuleMacro and ModuleProperty children of a
 * Module_ref node. The constructor keeps the replace/with pairs in document order along with the
 * key/value properties. applyDeep applies to the register itself and, for a complex register, to
 * each entity, using the first SFRDef inside a register selector. Each application first filters
 * the ltx:baseofperipheral tokens by property, then performs every macro's literal text
 * replacement on names.
 */
package com.microchip.crownking.edc;

import com.microchip.crownking.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/*
 * Interprets <ModuleMacro> and <ModuleProperty> elements
 * embedded within <Module_ref>.
 *
 * A property-based reference looks like this:
 *
 *     ${someVariableName}
 *
 * which is reduced to "someVariableName" for lookup in the
 * collected module properties.
 */
public class ModuleRefResolver extends edcDendron {

	private List<Pair<String, String>> macros;

	private Properties props;

	public ModuleRefResolver(Node Module_ref_node) {
		macros = new ArrayList<Pair<String, String>>();
		props = new Properties();

		node = Module_ref_node;

		for (Node ModuleMacro_node : children(Module_ref_node, "ModuleMacro")) {
			macros.add(new Pair<String, String>(get(ModuleMacro_node, "replace"), get(ModuleMacro_node, "with")));
		}

		for (Node ModuleProperty_node : children(Module_ref_node, "ModuleProperty")) {
			props.setProperty(get(ModuleProperty_node, "propkey"), get(ModuleProperty_node, "propval"));
		}
	}

	public void applyDeep(Node register_node) {
		apply(register_node);
		if ((isComplexReg(register_node))) {
			for (Node entity_node : children(register_node, new IsEntity())) {
				if (isRegSelector(entity_node)) {
					Node childNode = first(entity_node, "SFRDef");
					if (childNode != null)
						apply(childNode);
				} else {
					apply(entity_node);
				}
			}
		}
	}

	private void apply(Node reg_node) {
		// keepIf runs before the macros because the replacements also touch ltx:baseofperipheral
		// and could change ${...} references before they are evaluated.
		keepIf(reg_node);
		macroSubstitution(reg_node);
	}

	// Filters the tokens of the ltx:baseofperipheral attribute: plain tokens
	// are kept, tokens of the form ${propKey}?cname are kept as cname only
	// when propKey is true.

	private void keepIf(Node reg_node) {

		String ltxNSURI = "http://crownking/ltx";
		String attrLocalName = "baseofperipheral";

		if (((Element) reg_node).hasAttributeNS(ltxNSURI, attrLocalName)) {

			String value = ((Element) reg_node).getAttributeNS(ltxNSURI, attrLocalName);

			List<String> newTokens = new ArrayList<String>();

			// For example, 'A ${useB}?B ${useC}?C' with useB=yes and useC unset becomes 'A B'; a
			// token with ? whose left part is not ${...} is dropped.
			for (String token : value.split("\\s+")) {
				if (!token.contains("?")) {
					newTokens.add(token);
					continue;
				}

				// The limit of 2 splits only at the first ?, so the cname part keeps any later ?
				// characters.
				String[] subTokens = token.split("\\?", 2);
				String propRef = subTokens[0];
				String cname = subTokens[1];

				Matcher matcher = propRefPattern.matcher(propRef);
				if (matcher.matches()) {
					String propKey = matcher.group(1);
					if (propIsTrue(propKey)) {
						newTokens.add(cname);
					}
				}
			}

			StringBuilder sb = new StringBuilder();
			for (String token : newTokens) {
				if (sb.length() > 0)
					sb.append(" ");
				sb.append(token);
			}

			((Element) reg_node).setAttributeNS(ltxNSURI, "ltx:baseofperipheral", sb.toString());
		}
	}

	private boolean propIsTrue(String key) {
		// A missing key reads as the placeholder 'empty' and so is false; true, 1 and yes count in
		// any letter case.
		String value = props.getProperty(key, "empty").toLowerCase();
		if (value.equals("true"))
			return true;
		if (value.equals("1"))
			return true;
		if (value.equals("yes"))
			return true;

		return false;
	}

	/**
	 * Matches a whole token; group 1 is the key between ${ and }, and it must be at least one
	 * character.
	 */
	private static Pattern propRefPattern = Pattern.compile("^\\$\\{(.+)\\}$");

	private void macroSubstitution(Node reg_node) {
		// Macros run one after another, so a later macro sees text produced by an earlier one.
		for (Pair<String, String> pair : macros) {
			String what = pair.first;
			String with = pair.second;

			resolve(what, with, reg_node, "cname");
			resolve(what, with, reg_node, "name");
			resolve(what, with, reg_node, "grp");

			String ltxNSURI = "http://crownking/ltx";
			String attrLocalName = "baseofperipheral";

			if (((Element) reg_node).hasAttributeNS(ltxNSURI, attrLocalName)) {
				String value = ((Element) reg_node).getAttributeNS(ltxNSURI, attrLocalName);
				// String.replace swaps every literal occurrence, with no regular expression
				// involved.
				value = value.replace(what, with);
				((Element) reg_node).setAttributeNS(ltxNSURI, "ltx:baseofperipheral", value);
			}

			Register register = new Register(reg_node);

			for (Node alias_node : register.getAliases()) {
				resolve(what, with, alias_node, "cname");
			}

			for (Node mode_node : register.getModes()) {
				for (Node field_node : children(mode_node, new IsField())) {
					resolve(what, with, field_node, "cname");
					resolve(what, with, field_node, "name");
				}
			}

			for (Node FreezeBit_node : children(reg_node, "FreezeBit")) {
				resolve(what, with, FreezeBit_node, "name");
			}
		}
	}

	/**
	 * Attributes absent from the node are skipped rather than created.
	 */
	private void resolve(String what, String with, Node targetNode, String attr) {
		if (!has(targetNode, attr)) {
			return;
		}
		put(targetNode, attr, get(targetNode, attr).replace(what, with));
	}
}
