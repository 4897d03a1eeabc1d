/*
 * Parses slash-separated text into an array of steps, each pairing an axis with a test, and uses
 * that array in two directions. select walks forward from a document or element and collects the
 * nodes that the steps reach. match walks backward from a given node through its parents to decide
 * whether the path could have selected that node. fromString builds every instance from text, and
 * toString writes it back out with slashes. Both directions compare names and namespaces by
 * reference rather than with equals.
 */
package com.obdelio.xmledit.doc;

import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * An immutable XPath-like path (ala &quot;simplified XSLT patterns&quot;).
 * Note that this implementation deals only with element or node names and
 * does not accept a predicate which references (directly or indirectly) the
 * value of an attribute or of an element.
 *
 * <p>Only the last step in a path may use the attribute axis.
 */
public final class Path implements Serializable {
   /**
    * Steps in document order, where an empty segment between slashes becomes a descendant-or-self
    * step that accepts any node.
    */
   private Step[] steps;
   /**
    * True when the text began with '/'. In that case select starts at the document, and match
    * requires its walk to end on a Document.
    */
   private boolean isAbsolute;

   /**
    * Shared result for text such as "/", whose only segments are the empty leading and trailing
    * ones. Every such input returns this same instance.
    */
   private static Path DOCUMENT_PATH = new Path();

   static {
      DOCUMENT_PATH.isAbsolute = true;
      DOCUMENT_PATH.steps = new Step[] { Step.fromString(".", null) };
   }

   /**
    * Only fromString and the static initializer create instances, and each sets the fields right
    * after construction.
    */
   private Path() {
   }

   public static Path fromString(String string, PrefixToNamespace namespace) {
      return fromString(string, namespace, false);
   }

   /**
    * Returns null rather than throwing in four cases: empty text, a step that Step.fromString
    * rejects, text that yields no steps and is not absolute, or an attribute step before the last.
    * The lenient flag is only passed on to Step.fromString.
    */
   public static Path fromString(String string, PrefixToNamespace namespace,
                                 boolean lenient) {
      string = string.trim();
      if (string.length() == 0) {
         return null;
      }

      String[] steps = StringUtil.split(string, '/');

      boolean isAbsolute = false;
      Step[] parseSteps = new Step[steps.length];
      int count = 0;

      int start = 0;
      // An empty first segment comes from a leading '/', so it marks the path absolute and is
      // skipped.
      if (steps[start].length() == 0) {
         isAbsolute = true;
         ++start;
      }

      int end = steps.length - 1;
      // A trailing '/' leaves an empty last segment, which is dropped rather than read as a
      // descendant-or-self step. The end >= 0 check covers a split that returns no segments.
      if (end >= 0 && steps[end].length() == 0) {
         --end;
      }

      for (int i = start; i <= end; ++i) {
         String step = steps[i];

         Step parseStep;

         if (step.length() == 0) {
            // "//": descendant-or-self axis, any node.
            parseStep = new Step();
            parseStep.axis = 1;
            parseStep.test = 0;
         } else {
            parseStep = Step.fromString(step, namespace, lenient);
            if (parseStep == null) {
               return null;
            }
         }

         parseSteps[count++] = parseStep;
      }

      if (count == 0) {
         if (isAbsolute) {
            return DOCUMENT_PATH;
         } else {
            return null;
         }
      }

      Path path = new Path();
      path.isAbsolute = isAbsolute;

      // Skipped leading or trailing segments leave unused slots at the end of the array. For
      // example, segments "", "a", "b" give a count of 2 out of 3, so the array is trimmed to two
      // steps.
      if (count != parseSteps.length) {
         path.steps = new Step[count];
         System.arraycopy(parseSteps, 0, path.steps, 0, count);
      } else {
         path.steps = parseSteps;
      }

      // Validate path.

      start = 0;
      end = count - 1;

      for (int i = start; i <= end; ++i) {
         Step step = path.steps[i];

         // The attribute axis is allowed only on the last step. This lets the public match strip
         // that step first and then treat the rest as node steps.
         if (step.axis == 3 && i != end) {
            return null;
         }
      }

      return path;
   }

   public Step[] getSteps() {
      return steps;
   }

   public boolean isAbsolute() {
      return isAbsolute;
   }

   public boolean isSelectingAttributes() {
      return (steps.length > 0 &&
              steps[steps.length - 1].axis == 3);
   }

   public boolean equals(Object object) {
      if (object == null || !(object instanceof Path)) {
         return false;
      } else {
         Path path = (Path) object;

         // A path with null steps equals only another path with null steps and the same absolute
         // flag.
         if (steps == null || path.steps == null) {
            if (steps != path.steps ||
                isAbsolute != path.isAbsolute) {
               return false;
            } else {
               return true;
            }
         } else {
            int size = steps.length;

            if (size != path.steps.length ||
                isAbsolute != path.isAbsolute) {
               return false;
            }

            // Steps are compared in order through Step.equals, so a/b and b/a are not equal.
            for (int i = 0; i < size; ++i) {
               if (!steps[i].equals(path.steps[i])) {
                  return false;
               }
            }

            return true;
         }
      }
   }

   public int hashCode() {
      // Uses only the step count and the absolute flag, which equal paths always share. For
      // example, an absolute three-step path hashes to 3 * 2 + 1 = 7, so many different paths
      // collide.
      return (steps == null ? 0 : steps.length) * 2 + (isAbsolute ? 1 : 0);
   }

   public String toString(NamespaceToPrefixes namespace) {
      StringBuffer buf = new StringBuffer();
      toString(buf, namespace);
      return buf.toString();
   }

   /**
    * Writes a leading '/' for an absolute path and puts a '/' between steps. Each step writes its
    * own text using the given prefix mapping.
    */
   public void toString(StringBuffer buf,
                        NamespaceToPrefixes namespace) {
      if (isAbsolute) {
         buf.append('/');
      }

      for (int i = 0; i < steps.length; ++i) {
         if (i > 0) {
            buf.append('/');
         }

         steps[i].toString(buf, namespace);
      }
   }

   public XNode[] select(Document document) {
      return select(document, false);
   }

   /**
    * createMissing has an effect only at an attribute step with a name test, where a missing
    * attribute is returned as a new Attribute with a null value.
    */
   public XNode[] select(Document document, boolean createMissing) {
      ArrayList selection = new ArrayList();
      select(document, steps, 0, createMissing, selection);
      return toXNodeArray(selection);
   }

   public XNode[] select(Element element) {
      return select(element, false);
   }

   public XNode[] select(Element element, boolean createMissing) {
      // An absolute path ignores the context element and starts from that element's document
      // instead.
      if (isAbsolute) {
         return select(element.getDocument(), createMissing);
      }

      ArrayList selection = new ArrayList();
      select(element, steps, 0, createMissing, selection);
      return toXNodeArray(selection);
   }

   /**
    * Drops duplicates by XNode.equals, keeping the first occurrence of each node in selection
    * order; the cost is quadratic in the selection size. Duplicates arise when descendant-or-self
    * steps reach the same node by different routes, as with "//a//b" over nested a elements.
    */
   private static XNode[] toXNodeArray(ArrayList selection) {
      int size = selection.size();
      XNode[] xnodes = new XNode[size];

      int count = 0;
      boolean found;

      for (int i = 0; i < size; ++i) {
         XNode xnode = (XNode) selection.get(i);

         found = false;
         for (int j = 0; j < count; ++j) {
            if (xnode.equals(xnodes[j])) {
               found = true;
               break;
            }
         }

         if (!found) {
            xnodes[count++] = xnode;
         }
      }

      if (count != size) {
         XNode[] uniqueXNodes = new XNode[count];
         System.arraycopy(xnodes, 0, uniqueXNodes, 0, count);
         xnodes = uniqueXNodes;
      }

      return xnodes;
   }

   // Axes: 0 = self, 1 = descendant-or-self, 2 = child, 3 = attribute.
   // Tests: 0 = any node, 1 = any element, 2 = name, 3 = namespace.
   private static void select(Tree node, Step[] steps, int stepIndex,
                              boolean createMissing, ArrayList selection) {
      Element element;
      boolean found, isLast;
      Step step;
      Node child;
      Attribute attribute;
      Enumeration attributes;

      // Each call applies one step to one context node and then recurses with stepIndex + 1 on
      // every node the step accepts. On the last step, accepted nodes are added to selection
      // instead.
      step = steps[stepIndex];
      isLast = (stepIndex == steps.length - 1);

      switch (step.axis) {
      case 0:
      case 1:
         found = false;

         if (node instanceof Element) {
            // interface 'tree' does not have a getNodeType( ) method.

            element = (Element) node;

            switch (step.test) {
            case 0:
            case 1:
               found = true;
               break;
            case 2:
               // Names are compared by reference, so this matches only when the element and the
               // step hold the same Name instance.
               found = (element.getName() == step.name);
               break;
            case 3:
               found =
                  (element.getName().getNamespace() == step.namespace);
               break;
            }
         } else {
            // A non-element context, such as a Document, passes only the any-node test. A path can
            // therefore start "//" from the document, but an element test on the self axis fails
            // there.
            found = (step.test == 0);
         }

         if (found) {
            if (isLast) {
               selection.add(node);
            } else {
               select(node, steps, stepIndex + 1, createMissing, selection);
            }
         }

         // Descendant-or-self re-applies the same step to every element child (cast to Element
         // below), so each element under node is tested against it. Other child types are never
         // visited.
         if (step.axis == 1) {
            for (child = node.getFirstChild();
                 child != null; child = child.getNextSibling()) {
               if (child.getNodeType() == Node.ELEMENT) {
                  select((Tree) child, steps, stepIndex, createMissing,
                         selection);
               }
            }
         }
         break;
      case 2:
         // The child axis visits element children only, so other child node types never reach the
         // selection through this branch.
         for (child = node.getFirstChild();
              child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT) {
               element = (Element) child;
               found = false;

               switch (step.test) {
               case 0:
               case 1:
                  found = true;
                  break;
               case 2:
                  found = (element.getName() == step.name);
                  break;
               case 3:
                  found =
                     (element.getName().getNamespace() == step.namespace);
                  break;
               }

               if (found) {
                  if (isLast) {
                     selection.add(element);
                  } else {
                     select(element, steps, stepIndex + 1, createMissing,
                            selection);
                  }
               }
            }
         }
         break;
      case 3:
         if (node instanceof Element) {
            found = false;

            attributes = ((Element) node).getAttributes();
            while (attributes.hasMoreElements()) {
               attribute = (Attribute) attributes.nextElement();

               switch (step.test) {
               case 0:
               case 1:
                  // The selection receives the result of attribute.copy() rather than the
                  // element's own attribute object.
                  selection.add(attribute.copy());
                  break;
               case 2:
                  if (attribute.name == step.name) {
                     selection.add(attribute.copy());
                     found = true;
                  }
                  break;
               case 3:
                  if (attribute.name.getNamespace() == step.namespace) {
                     selection.add(attribute.copy());
                  }
                  break;
               }
            }

            // found is set only by the name test, so this runs only for a name step that matched
            // no attribute. The new Attribute is built for node with a null value.
            if (createMissing && !found && step.test == 2) {
               selection.add(new Attribute((Element) node, step.name, null));
            }
         }
         break;
      }
   }

   /**
    * If the last step uses the attribute axis, the attribute is checked against that step, and
    * matching then continues from its owning element with one step fewer. Any target that is not a
    * Node at that point fails, including an attribute when the path ends in a non-attribute step,
    * or an attribute whose element is null.
    */
   public boolean match(XNode xnode) {
      Step step;
      Attribute attribute;
      XNode node = xnode;
      int length = steps.length;

      if (length > 0) {
         step = steps[length - 1];

         if (step.axis == 3) {
            if (!(xnode instanceof Attribute)) {
               return false;
            } else {
               attribute = (Attribute) xnode;

               switch (step.test) {
               case 1:
               case 0:
                  break;
               case 2:
                  if (attribute.name != step.name) {
                     return false;
                  }
                  break;
               case 3:
                  if (attribute.name.getNamespace() != step.namespace) {
                     return false;
                  }
                  break;
               default:
                  throw new RuntimeException("unknown Step test " +
                                             step.test);
               }

               node = attribute.element;
               --length;
            }
         }
      }

      if (node == null || !(node instanceof Node)) {
         return false;
      } else {
         return match(steps, length, isAbsolute, (Node) node);
      }
   }

   /**
    * Checks steps[stepIndex-1] down to steps[0] against node and its ancestors, from right to
    * left. Trace "/a/b" on element b: step b matches and node moves to a; step a matches and node
    * moves to a's parent, which must be a Document because the path is absolute.
    */
   private static final boolean match(Step[] steps, int stepIndex,
                                      boolean absolute, Node node) {
      Step step;

      for (int i = stepIndex - 1; i >= 0; --i) {
         step = steps[i];

         switch (step.axis) {
         case 0:
            if (node == null || !match(step, node)) {
               return false;
            }
            break;
         case 1:
            if (node == null || !match(step, node)) {
               return false;
            }

            // Descendant-or-self retries the earlier steps from node and then from each ancestor
            // in turn, succeeding at the first one that matches. It returns directly because the
            // recursive call has already checked every step before i and the absolute rule.
            while (node != null && !match(steps, i, absolute, node)) {
               node = node.getParent();
            }

            return (node != null);
         case 2:
            if (node == null || !match(step, node)) {
               return false;
            }

            node = node.getParent();
            break;
         case 3:
            // Never reached for paths built by fromString, since an attribute step can only be
            // last and the public match strips it first.
            return false;
         default:
            throw new RuntimeException("unknown Step axis " + step.axis);
         }
      }

      // A relative path accepts whatever node remains, including null when the walk has moved past
      // the root.
      if (absolute && (node == null || !(node instanceof Document))) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Tests one node against a step's test and ignores the axis. Tests 0 and 1 accept any node,
    * even non-elements, while the name and namespace tests need an Element holding a
    * reference-equal value.
    */
   private static final boolean match(Step step, Node node) {
      boolean matched = false;

      switch (step.test) {
      case 1:
      case 0:
         matched = true;
         break;
      case 2:
         if (node instanceof Element) {
            if (((Element) node).getName() == step.name) {
               matched = true;
            }
         }
         break;
      case 3:
         if (node instanceof Element) {
            if (((Element) node).getNamespace() == step.namespace) {
               matched = true;
            }
         }
         break;
      default:
         throw new RuntimeException("unknown Step test " + step.test);
      }

      return matched;
   }
}
