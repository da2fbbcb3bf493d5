/*
 * Prints diagnostic tables of a key-binding model to standard output and describes arbitrary
 * objects for tracing. dumpModel sorts the model's binding elements, refreshes and gathers their
 * conflicts, prints one row per element, then prints conflict groups, per-command binding lists
 * and every Binding instance seen so far. Binding instances are numbered through a static identity
 * map that survives between calls, so the same Binding object keeps its number across dumps.
 * dumpBindings prints a flat list of raw Binding objects, and getVal gives a short type-aware
 * description of any value.
 */
package com.tallarix.rice.keymaps.model;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.jface.bindings.Binding;
import org.eclipse.jface.bindings.Scheme;
import org.eclipse.jface.bindings.TriggerSequence;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.keys.IBindingService;

/**
 * Static-only helper; it is instantiated solely so that the inner IdentityBinding class, which
 * needs an enclosing instance, can be created.
 */
public class TraceUtil {
	/**
	 * Global numbering of every Binding instance ever tracked, keyed by identity; created lazily
	 * by getUniqueBindingNums and never cleared.
	 */
	private static Map<IdentityBinding, Integer> uniqueBindingNums;
	/**
	 * Last number handed out, so numbers start at 1 and grow by one per new instance.
	 */
	private static int uniqueBindingCount;

	/**
	 * 
	 * A wrapper for Binding instances - This enables us to identify each of the
	 * Binding instances consistently - equals() compares the wrapped Binding by
	 * identity (so a wrapped Binding is only equal when it refers to the 
	 * same instance of the wrapped Binding). This provides a simple (and idempotent) way
	 * of recording and identifying distinct (wrapped) Binding instances. We can use them 
	 * as keys in Collections like Map and Set.
	 * 
	 *
	 */
	public class IdentityBinding {
		/**
		 * The wrapped binding; equality and hashing of the wrapper depend only on this reference.
		 */
		final Binding wrapped;
		public IdentityBinding(Binding b) {
			this.wrapped = b;
		}

		/**
		 * Reference comparison: two wrappers of value-equal but distinct Binding objects are not
		 * equal.
		 */
		@Override
		public boolean equals(Object obj) {
			IdentityBinding ib = (IdentityBinding)obj;
			if (ib.wrapped == this.wrapped)
				return true;
			else
				return false;
		}

		@Override
		public int hashCode() {
			// Delegating to the wrapped hashCode keeps equal wrappers (same instance) in the same
			// hash bucket, which is all identity equality needs.
			return this.wrapped.hashCode();
		}
		
	}

	/**
	 * Prints the whole model report; the row numbers assigned in the first table are reused as
	 * references in the conflicts section.
	 */
	public static void dumpModel(BindingModel model) {
		BindingElement[] bindingElementsSorted = model.bindingElements.toArray(new BindingElement[]{});
		// Case-insensitive alphabetical order by element name fixes the row numbers used
		// throughout the report.
		Arrays.sort(bindingElementsSorted, new Comparator<Object>() {
			public int compare(Object o1, Object o2) {
				BindingElement be1 = (BindingElement)o1;
				BindingElement be2 = (BindingElement)o2;
				return be1.getName().compareToIgnoreCase(be2.getName());
			}
			public boolean equals(Object obj) {
				return super.equals(obj);
			}
		});

		// Obtain the list of conflicts for each element in the model and store them in a map

		Map<BindingElement, Collection<BindingElement>> localConflictsMap = new HashMap<BindingElement, Collection<BindingElement>>();
		// Without a conflict model, localConflictsMap stays empty and every conflict count prints
		// as blank.
		if (model.controller.getConflictModel()!=null) {

			for (int i = bindingElementsSorted.length - 1; i >= 0; i--) {
				// Conflicts are recomputed for each element before being read, so the report
				// reflects the current triggers rather than stale results.
				model.controller.getConflictModel().updateConflictsFor(bindingElementsSorted[i]);
				Collection<BindingElement> conflicts = model.controller.getConflictModel().getConflicts(bindingElementsSorted[i]);
				if (conflicts!=null) {
					// Elements whose conflict query returns null are left out of the map and are
					// later treated as having zero conflicts.
					localConflictsMap.put(bindingElementsSorted[i], conflicts);
				}
			}
		}

		
		System.out.println();
		// Legend for the four Y/blank containment columns printed in each row.
		System.out.println(" 1 = model.bindingElements.contains(bindingElementsSorted[i])");
		System.out.println(" 2 = model.bindingToElement.containsValue(bindingElementsSorted[i])");
		System.out.println(" 3 = model.commandToElement.containsValue(bindingElementsSorted[i])");
		System.out.println(" 4 = model.allParameterizedCommands.containsValue('command referenced by bindingElementsSorted[i]')");
		System.out.println();
		System.out.println();

		System.out.println("Monitored Bindings");
		System.out.println("=========================================================================================================================================================================================================================================================================================================================");
		// Used only to turn a binding's scheme id into its display name.
		IBindingService bindingService = PlatformUI.getWorkbench().getService(IBindingService.class);
		
		int totalElementsInConflict = 0;
		// The header's first column shows the element count instead of a title, in the same width
		// as the row numbers below it.
		System.out.println(String.format("%3d %1s %1s %1s %5s %2s %1s %2s %1s %-20s %-20s %-18s %-35s %-20s %-60s %-90s", 
				bindingElementsSorted.length, "1","2","3","4    ","MO","T","#C","C","Trigger","Context Id","Scheme Id","Command Name","Category Name", 
				"Command Id","Command Param Values"));
		
		// Note these march across to match the preceding header format string
		System.out.print("--- - - - ----- -- - ");
		System.out.print("-- - ");
		System.out.print("-------------------- -------------------- ");
		System.out.print("------------------ ----------------------------------- --------------------");
		System.out.print("------------------------------------------------------------ ------------------------------------------------------------------------------------------");
		System.out.println();
		
		// Maps each element to its 1-based row number, for cross-referencing in the conflicts
		// listing.
		Map<BindingElement,Integer> beRefMap = new HashMap<BindingElement,Integer>();
		// Records the first row at which each command appears; later rows with an equal command
		// show that earlier row number.
		Map<ParameterizedCommand,Integer> cmdRefMap = new HashMap<ParameterizedCommand,Integer>();
	
		// Set of command ids shown in the first table, deduplicated, driving the per-command
		// binding section.
		Set<String> monitoredCommandIds = new HashSet<String>();
		
		for (int i = 0; i < bindingElementsSorted.length; i++) {

			beRefMap.put(bindingElementsSorted[i], i+1);

			String trigger = "";
			if (bindingElementsSorted[i].getTriggerSequence() != null)
				trigger = bindingElementsSorted[i].getTriggerSequence().format();

			String commandName = bindingElementsSorted[i].getName();
			String categoryName = bindingElementsSorted[i].getCategory();
			// Elements whose id contains the fixed vendor substring get their category prefixed so
			// they stand out.
			if (bindingElementsSorted[i].getId().contains("tallarix"))
				categoryName = "VENDOR " + categoryName;

			String commandId = bindingElementsSorted[i].getId();

			String contextId = "";
			if (bindingElementsSorted[i].getContext() != null)
				contextId = bindingElementsSorted[i].getContext().getId();

			String modelObjectType = "";
			// The model object is either a Binding ("BI") or a parameterized command ("PC").
			if (bindingElementsSorted[i].getModelObject() instanceof Binding)
				modelObjectType = "BI";
			else
				modelObjectType = "PC"; //paramcmd

			String schemeId = "";
			if (bindingElementsSorted[i].getModelObject() instanceof Binding) {
				Binding b = (Binding)(bindingElementsSorted[i].getModelObject());
				schemeId = b.getSchemeId();
				Scheme s = bindingService.getScheme(schemeId);
				// Only defined schemes have a name; for others the raw scheme id is printed.
				if (s.isDefined()) 
					try { schemeId = s.getName(); } catch (Exception e) {} // Actively trap acess to any undefined names
			}

			ParameterizedCommand cmd;
			// For a Binding row the command comes from the binding; an unbinding would yield null
			// here.
			if (bindingElementsSorted[i].getModelObject() instanceof ParameterizedCommand)
				cmd = (ParameterizedCommand) bindingElementsSorted[i].getModelObject();
			else
				cmd = ((Binding)bindingElementsSorted[i].getModelObject()).getParameterizedCommand();	

			// Keeps the first row number only; e.g. a command first seen at row 3 and again at row
			// 7 shows 3 on both rows.
			if (!cmdRefMap.containsKey(cmd))
				cmdRefMap.put(cmd, i+1);
			
			StringBuffer commandParamValues = new StringBuffer();
			@SuppressWarnings("unchecked")
			Map<String, Object> parameterMap = cmd.getParameterMap();
			// Builds "name=value, name2=value2"; a null value prints as the text null and no
			// separator follows the last pair.
			for (Iterator<?>iter = parameterMap.keySet().iterator(); iter.hasNext(); ) {
				String paramName   = (String) iter.next();
				Object paramValue  = parameterMap.get(paramName);
				commandParamValues.append(paramName);
				commandParamValues.append('=');
				commandParamValues.append((paramValue != null) ? paramValue.toString() : "null");
				if (iter.hasNext())
					commandParamValues.append(", ");
			}

			// These four flags fill columns 1 to 4 of the legend printed above.
			String bindingElementContainmentStatus = (model.bindingElements.contains(bindingElementsSorted[i]) ? "Y" : "");
			String bindingToElementContainmentStatus = (model.bindingToElement.containsValue(bindingElementsSorted[i]) ? "Y" : "");
			String commandToElementContainmentStatus = (model.commandToElement.containsValue(bindingElementsSorted[i]) ? "Y" : "");
			String allPcContainmentStatus = (model.allParameterizedCommands.contains(cmd) ? "Y" : "");

			// Essentially the entire conflicts collection for each item in bindingElementsSorted 
			Collection<BindingElement> conflicts = localConflictsMap.get(bindingElementsSorted[i]);
			// Counts each element once in the total if it has at least one conflict, regardless of
			// how many.
			int conflictsCount = conflicts == null ? 0 : conflicts.size(); 
			if (conflictsCount > 0) totalElementsInConflict++;

			// Right-aligned to width 4 so that, appended to the one-letter flag, it fills the
			// 5-wide column, e.g. "Y" + "   3".
			String cmdNumber = String.format("%4d", cmdRefMap.get(cmd).intValue());
			
			if (bindingElementsSorted[i].getUserDelta()==0
					&& "Y".equals(bindingElementContainmentStatus)
					&& "".equals(bindingToElementContainmentStatus)
					&& "Y".equals(commandToElementContainmentStatus)
					&& "Y".equals(allPcContainmentStatus)) {
			}
			

			boolean isImportant = false;
			if (model.controller.getConfigurableCommandModel().isConfigurable(bindingElementsSorted[i].getId()))
				isImportant = true;

			int sort = bindingElementsSorted[i].getUserDelta();
			
			char firstChar = bindingElementsSorted[i].getName().charAt(0);
			if ( ('A' <= firstChar && firstChar < 'C') || ('a' <= firstChar && firstChar < 'c') )
				if (bindingElementsSorted[i].getName().startsWith("AUTOGEN:::")) {
				}

			monitoredCommandIds.add(commandId);
			
			// The delta column shows U for 1, S for 0 and - for any other value; limitTo cuts
			// over-long values so the fixed-width columns stay aligned.
			System.out.println(
					String.format("%3d %1s %1s %1s %5s %2s %1s %2s %1s %-20s %-20s %-18s %-35s %-20s %-60s %-90s", 
							(i+1), 
							bindingElementContainmentStatus, 
							bindingToElementContainmentStatus, 
							commandToElementContainmentStatus,
							allPcContainmentStatus + cmdNumber,
							modelObjectType,
							bindingElementsSorted[i].getUserDelta()==1 ? "U" : (bindingElementsSorted[i].getUserDelta()==0 ? "S" : "-"),
							conflictsCount>0 ? TraceUtil.limitTo(Integer.toString(conflictsCount),2): "",
							bindingElementsSorted[i].getConflict() ? "Y" : "",
							TraceUtil.limitTo(trigger,20),
							TraceUtil.limitTo(symbolize(contextId),20),
							TraceUtil.limitTo(symbolize(schemeId),18),
							TraceUtil.limitTo(commandName,35),
							TraceUtil.limitTo(categoryName,20),
							TraceUtil.limitTo(symbolize(commandId),60),
							TraceUtil.limitTo(symbolize(commandParamValues.toString()),90)
					));
		}

		// "ToElement" collections contain things not necessarily in the bindingElements collection
		Set<BindingElement> inBindingsMapNotInElementsMap = new HashSet<BindingElement>();
		// Collects elements reachable through the binding map that are not in the main element
		// collection; the set removes duplicates.
		Iterator<BindingElement> iterb2be = model.bindingToElement.values().iterator();
		while (iterb2be.hasNext()) {
			BindingElement be = iterb2be.next();
			if (!model.bindingElements.contains(be))
				inBindingsMapNotInElementsMap.add(be);
		}
		Set<BindingElement> inCommandsMapNotInElementsMap = new HashSet<BindingElement>();
		// Same check for elements reachable through the command map.
		Iterator<BindingElement> iterpc2be = model.commandToElement.values().iterator();
		while (iterpc2be.hasNext()) {
			BindingElement be = iterpc2be.next();
			if (!model.bindingElements.contains(be))
				inCommandsMapNotInElementsMap.add(be);
		}

		// The bracketed pair counts the orphan elements found above; the last number is the count
		// of elements with any conflict.
		System.out.println(String.format("\nCounts: %d %d %d %d [%d %d] %d    [=size() of allBe, b2be, pc2be, allPc, [b!allBe, pc!allBe], conflicts respectively]",
				model.bindingElements.size(),
				model.bindingToElement.size(),
				model.commandToElement.size(),
				model.allParameterizedCommands.size(),
				inBindingsMapNotInElementsMap.size(),
				inCommandsMapNotInElementsMap.size(),
				totalElementsInConflict));

		System.out.println();

		System.out.println("All Conflicts");
		System.out.println("==============");
		// Each conflicting element is shown with its row number from the first table; an element
		// without a row prints null there.
		if (localConflictsMap.keySet().size() != 0) {
			for (BindingElement be : localConflictsMap.keySet()) {
				System.out.println(String.format("[%2d] %s",beRefMap.get(be), be.getId()));
				
				Collection<BindingElement> collection = localConflictsMap.get(be);
				for (BindingElement bindingElement : collection) {
					System.out.println(String.format("    [%2d] %s", beRefMap.get(bindingElement), bindingElement.getId()));
				}
				
			}
		} else
			System.out.println("(no conflicts)");

		// Orders entries by their global binding number, ascending.
		Comparator<Entry<IdentityBinding, Integer>> comparator = new Comparator<Entry<IdentityBinding, Integer>>() {
            public int compare(Map.Entry<IdentityBinding, Integer> e1, Map.Entry<IdentityBinding, Integer> e2) {
                return e1.getValue().compareTo(e2.getValue());
            }
        };
		

		Map<IdentityBinding, Integer> bindingManagerNums = new HashMap<IdentityBinding, Integer>();
		Map<IdentityBinding, Integer> bindingModelNums = new HashMap<IdentityBinding, Integer>();

		Binding[] bindings = model.bindingManager.getBindings();
		for (int i = 0; i < bindings.length; i++) {
			// IdentityBinding is an inner class, so a throwaway TraceUtil instance is needed to
			// construct it.
			IdentityBinding wrappedKey = new TraceUtil().new IdentityBinding(bindings[i]);
			// Registers the binding globally if new and keeps its number for the manager column.
			bindingManagerNums.put(wrappedKey, getTrackedBindingNumber(wrappedKey));
		}
		// The model's bindings are the keys of its binding-to-element map.
		bindings = model.bindingToElement.keySet().toArray(new Binding[]{});
		for (int i = 0; i < bindings.length; i++) {
			IdentityBinding wrappedKey = new TraceUtil().new IdentityBinding(bindings[i]);
			bindingModelNums.put(wrappedKey, getTrackedBindingNumber(wrappedKey));
		}

		System.out.println();

		System.out.println("Bindings for monitored Command IDs");
		System.out.println("==================================================");
		System.out.println(String.format("%40s: %20s %40s","Command","In BindingModel","In BindingManager"));
		StringBuffer bufBindingManager = new StringBuffer();
		StringBuffer bufBindingModel = new StringBuffer();
		// For each monitored command id, lists the global numbers of matching bindings in the
		// model and in the manager.
		for (String cmdId: monitoredCommandIds) {
			Iterator<Entry<IdentityBinding, Integer>> iter = bindingManagerNums.entrySet().iterator();
			while (iter.hasNext()) {
				Entry<IdentityBinding, Integer> e = iter.next();
				ParameterizedCommand pCmd = e.getKey().wrapped.getParameterizedCommand();
				// Unbindings have no command and are skipped here.
				if (pCmd!=null && pCmd.getId().equals(cmdId)) {
					bufBindingManager.append(String.format("[%3d] ", e.getValue()));
				}
			}
			iter = bindingModelNums.entrySet().iterator();
			while (iter.hasNext()) {
				Entry<IdentityBinding, Integer> e = iter.next();
				ParameterizedCommand pCmd = e.getKey().wrapped.getParameterizedCommand();
				if (pCmd!=null && pCmd.getId().equals(cmdId)) {
					bufBindingModel.append(String.format("[%3d] ", e.getValue()));
				}
			}
			System.out.println(String.format("%40s  %20s %40s",symbolize(cmdId),bufBindingModel.toString(),bufBindingManager.toString()));
			// Buffers are reused, so they are cleared after each printed row.
			bufBindingModel.setLength(0);
			bufBindingManager.setLength(0);
		}
		
		System.out.println();

		System.out.println("All Binding instances");
		System.out.println("=====================");
		System.out.println(String.format("%5s %s %2s%2s%20s  %25s  %s  (%s)","Gnum","Platform","Mg","Mo","Trigger","Context","Command","Scheme"));
		
		// Because each instance has a unique number, the comparator treats two entries as equal
		// only when they wrap the same instance, so the three added sets merge into one list
		// without duplicates.
		SortedSet<Map.Entry<IdentityBinding, Integer>> allBindingsSorted = new TreeSet<Map.Entry<IdentityBinding,Integer>>(comparator);

		// Includes bindings tracked in earlier dumps even if neither the manager nor the model
		// holds them now; these print with both columns blank.
		allBindingsSorted.addAll(getUniqueBindingNums().entrySet());
		
		Set<Entry<IdentityBinding, Integer>> toSort = bindingManagerNums.entrySet();
		allBindingsSorted.addAll(toSort);

		toSort = bindingModelNums.entrySet();
		allBindingsSorted.addAll(toSort);
	    
		Iterator<Map.Entry<IdentityBinding, Integer>> iter = allBindingsSorted.iterator();
	    while (iter.hasNext()) {
	    	Map.Entry<IdentityBinding, Integer> e = iter.next();
			ParameterizedCommand pCmd = e.getKey().wrapped.getParameterizedCommand();
	    	Integer globalBindingNumber = e.getValue();
			String triggerSequenceText = e.getKey().wrapped.getTriggerSequence().format();
			String contextId = e.getKey().wrapped.getContextId();
			// A binding with no command is an unbinding.
			String commandId = "(unbinding)";
			if (pCmd!=null)
				 commandId = pCmd.getId();
			String schemeId = e.getKey().wrapped.getSchemeId();
			// Membership uses the identity-based wrapper, so only the very same Binding object
			// counts as present.
			String inBindingManager = (bindingManagerNums.containsKey(e.getKey()) ? "Y" : "");
			String inBindingModel = (bindingModelNums.containsKey(e.getKey()) ? "Y" : "");

			System.out.println(String.format("[%3d] [%6s] %1s %1s %20s  %25s  %s  (%s)",
	    			globalBindingNumber.intValue(), 
	    			e.getKey().wrapped.getPlatform(),
	    			inBindingManager,
	    			inBindingModel,
	    			TraceUtil.limitTo(triggerSequenceText, 20),
	    			(symbolize(contextId)),
	    			(symbolize(commandId)),
	    			(symbolize(schemeId))
	    	));
	    }

		System.out.println();
		
	}

	/**
	 * Returns the stable number for a binding instance, assigning the next one on first sight;
	 * e.g. with two instances tracked, a new one gets 3 and asking again for it still gives 3.
	 */
	private static Integer getTrackedBindingNumber(IdentityBinding wrappedKey) {
		Integer bindingInstanceNum; 
		// All reads and writes go through getUniqueBindingNums so the map exists before first use.
		if (!getUniqueBindingNums().containsKey(wrappedKey)) {
			uniqueBindingCount++;
			getUniqueBindingNums().put(wrappedKey, uniqueBindingCount);
			bindingInstanceNum = Integer.valueOf(uniqueBindingCount);
		} else
			bindingInstanceNum = getUniqueBindingNums().get(wrappedKey);
		return bindingInstanceNum;
	}

	/*
	 * Do various renames in 'real' strings to obtain shorter strings - removing some of the long vendor/Eclipse prefixes.
	 */
	private static String symbolize(String s) {
		// Null passes through unchanged; String.format later prints it as null.
		if (s==null)
			return null;
		// Each replacement affects the first match only, and later rules match the output of
		// earlier ones: "org.eclipse.ui.contexts.window" becomes "o.e.ui.contexts.window" and then
		// "o.e.u.c.window".
		String t = s.replaceFirst("org\\.eclipse\\.", "o\\.e\\.");
		t = t.replaceFirst("o\\.e\\.ui\\.contexts\\.", "o\\.e\\.u\\.c\\.");
		// The vendor prefix rules chain the same way, each shortening the result of the one before
		// it.
		t = t.replaceFirst("com\\.rossvideo\\.", "c\\.rv\\.");
		t = t.replaceFirst("c\\.rv\\.rice\\.", "c\\.rv\\.r\\.");
		t = t.replaceFirst("c\\.rv\\.r\\.dashboardsuite\\.", "c\\.rv\\.r\\.dbs\\.");
		return t;
	}

	/*
	 * Limit a string to a ceiling length.
	 */
	private static String limitTo(String s, int limit) {
		if (s==null)
			return null;  // not so much symbolized as absent...
		// Returns at most limit characters; e.g. limitTo("Ctrl+Shift+F", 4) gives "Ctrl", and
		// shorter strings come back whole.
		return s.substring(0,Math.min(limit, s.length()));
	}
	
	/**
	 * Prints each binding with its index, scheme, trigger and command, preceded by the calling
	 * stack.
	 */
	public static void dumpBindings(Binding[] bindings) {
		// A binding counts as in scheme when its scheme is this one or unset.
		String activeSchemeId = "org.eclipse.ui.defaultAcceleratorConfiguration";

		System.out.println("DumpBindings called from (last three stack frames):");
		// Frame 0 is dumpBindings itself, so the three frames show this method and its two nearest
		// callers.
		Exception e = new Exception();
		for (int i=0; i<3; i++) {
		    System.out.println("   " + e.getStackTrace()[i].toString());
		}
		System.out.println("   ...");
		
		for (int i = 0; i<bindings.length; i++) {
			// A missing trigger or command is shown as a placeholder text rather than failing.
			String trigger = (bindings[i].getTriggerSequence()==null) ? "(no trigger)" : bindings[i].getTriggerSequence().format();
			String cmdId = (bindings[i].getParameterizedCommand()==null) ? "(unbinding)" : bindings[i].getParameterizedCommand().getId();
			String schemeId = bindings[i].getSchemeId();
			String inScheme = (schemeId==null ? "Y" : (schemeId.equals(activeSchemeId) ? "Y" : " "));
			System.out.println(String.format("[%2d] %50s [%s] %20s ---> %30s", i, symbolize(schemeId), inScheme, trigger, symbolize(cmdId)));
		}
	}

	/**
	 * Lazily creates the shared map on first access.
	 */
	private static Map<IdentityBinding, Integer> getUniqueBindingNums() {
		if (uniqueBindingNums==null) {
			uniqueBindingNums = new HashMap<IdentityBinding, Integer>();
		}
		return uniqueBindingNums;
	}
	
	
	/**
	 * Returns a short description chosen by the runtime type: sizes for collections, ids for model
	 * elements and commands, formatted triggers, and bracketed values for simple types; null
	 * yields null.
	 */
	public static String getVal(Object o) {
		if (o == null) {
			return null;
		}
		// Collection is checked first, so a value that is also a model element is described by
		// size.
		if (o instanceof Collection) {
			return String.format("Collection (size=%d)", ((Collection<?>) o).size());
		}
		else if (o instanceof CommonModel ) {
			return o.getClass().getSimpleName();
		}
		else if (o instanceof ModelElement){
			return String.format("%s [%s]", o.getClass().getSimpleName(), ((ModelElement)o).getId());
		}
		else if (o instanceof Binding) {
			ParameterizedCommand pc = ((Binding) o).getParameterizedCommand();
			// A binding without a command (an unbinding) shows null as its target.
			return String.format("Binding [%s ==> %s]",
					((Binding) o).getTriggerSequence().format(), pc!= null ? pc.getId():null);
					
    	} else if (o instanceof ParameterizedCommand) {
			ParameterizedCommand pc = ((ParameterizedCommand) o);
			return String.format("ParameterizedCommand [%s]", pc!= null ? pc.getId():null);
			
		} else if (o instanceof TriggerSequence) {
			return String.format("%s [%s]", o.getClass().getSimpleName(), ((TriggerSequence) o).format());
		}
		else if (o instanceof Integer) {
			return "Integer [" + o + "]";
		} 
		else if (o instanceof String) {
			return "String [" + o + "]";
		}
		else if (o instanceof Boolean) {
			return "Boolean [" + o + "]";
		}
		else {
			// Anonymous classes have an empty simple name, so the fully qualified name below is
			// used for them.
			String simpleName = o.getClass().getSimpleName();
			if (simpleName.length()>0) {
				return simpleName;
			}
		}
		return o.getClass().getName();
	}

}
