/*
 * Records which packages from ApiProvider's classpath list the app's code refers to, by walking
 * every instruction of each method that has code. Instructions in the formats handled by
 * processMethod go to processReference. There, a field, method or type reference is reduced to the
 * package of the class it names, with slashes turned into dots. A TreeSet keeps the result sorted
 * and free of duplicates, and getPayload writes it as a JSON array under one key.
 */
package de.dorlaza.androlyzer.core.analyzer;

import de.dorlaza.androlyzer.dfg.ApiProvider;

import java.util.TreeSet;

import org.jf.dexlib.ClassDataItem;
import org.jf.dexlib.ClassDefItem;
import org.jf.dexlib.FieldIdItem;
import org.jf.dexlib.Item;
import org.jf.dexlib.MethodIdItem;
import org.jf.dexlib.TypeIdItem;
import org.jf.dexlib.code.Instruction;
import org.jf.dexlib.code.InstructionWithReference;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsedPkgsAnalyzer extends AbstractSimpleAnalyzer {

  public static final String PAYLOAD_KEY = "android_packages_used_by_the_application";

  private static final int FORMAT = 1; // changes when the format of the payload changes
  public static final int VERSION = 1; // changes when the logic to generate the payload changes

  private final TreeSet<String> usedPackagesSet = new TreeSet<String>();
  private final ApiProvider api = ApiProvider.getInstance();

  @Override
  public int getFormatVersion() {
    return FORMAT;
  }

  @Override
  public int getAnalyzerVersion() {
    return VERSION;
  }

  @Override
  public void prepare(int numClasses) {
    // do nothing
  }

  @Override
  protected void analyzeClass(ClassDefItem classDefItem) {
    final ClassDataItem classData = classDefItem.getClassData();
    // Classes without class data contribute nothing.
    if (classData != null) {
      for (final ClassDataItem.EncodedMethod em : classData.getVirtualMethods()) {
        processMethod(em);
      }
      // Direct and virtual methods are scanned alike.
      for (final ClassDataItem.EncodedMethod em : classData.getDirectMethods()) {
        processMethod(em);
      }
    }
  }

  @Override
  protected JSONObject getPayload() {
    try {
      final JSONObject payload = new JSONObject();
      payload.put(PAYLOAD_KEY, new JSONArray(usedPackagesSet));
      return payload;
    } catch (JSONException e) {
      throw sneakyThrow(e);
    }
  }

  private void processReference(Instruction i) {
    // TODO add support for types like Ljava/io/File; which are used here and there
    final Item<?> item = ((InstructionWithReference) i).getReferencedItem();
    String pname = null;
    switch(item.getItemType()) {
      case TYPE_FIELD_ID_ITEM: {
        FieldIdItem fieldItem = (FieldIdItem) item;
        // For a field, the package of its declaring class is used, not the package of its type.
        pname = fieldItem.getContainingClass().getTypeDescriptor();
        // FIXME does this cut out inner classes??
        int lastSlash = pname.lastIndexOf('/');
        // Example: in "Landroid/app/Activity;" the last slash sits before Activity, so
        // substring(1, lastSlash) gives "android/app".
        if(lastSlash > 0) {
          pname = pname.substring(1,lastSlash);
        } else {
          // With no slash, as in "LFoo;", this keeps "Foo;" including the semicolon.
          pname = pname.substring(1);
        }
        break;
      }
      case TYPE_METHOD_ID_ITEM: {
        MethodIdItem methodIdItem = (MethodIdItem) item;
        // Same stripping as for fields, applied to the method's declaring class.
        pname = methodIdItem.getContainingClass().getTypeDescriptor();
        // FIXME does this cut out inner classes??
        int lastSlash = pname.lastIndexOf('/');
        if(lastSlash > 0) {
          pname = pname.substring(1,lastSlash);
        } else {
          pname = pname.substring(1);
        }
        break;
      }
      case TYPE_TYPE_ID_ITEM: {
        TypeIdItem typeItem = (TypeIdItem) item;
        // Here the referenced type's own descriptor is stripped.
        pname = typeItem.getTypeDescriptor();
        // FIXME does this cut out inner classes??
        int lastSlash = pname.lastIndexOf('/');
        if(lastSlash > 0) {
          pname = pname.substring(1,lastSlash);
        } else {
          pname = pname.substring(1);
        }
        break;
      }
      default:
       // Other referenced items, such as string constants, leave pname null and are ignored.
       break; 
    }
    if(pname != null) {
      pname = pname.replace('/', '.');
      // Only packages present in the classpath list are kept; for example, "android.app" is added
      // only if listed.
      if (api.getClasspathList().contains(pname)) {
        usedPackagesSet.add(pname);
      }
    }
  }

  private void processMethod(final ClassDataItem.EncodedMethod m) {
    // Methods without a code item, such as abstract or native ones, are skipped.
    if (m.codeItem != null) {
      for (final Instruction i : m.codeItem.getInstructions()) {
        switch (i.getFormat()) {
        case Format21c:
        case Format31c:
        case Format22c:
        case Format35c:
        case Format35ms:
        case Format35s:
        case Format3rc:
        case Format3rms:
          processReference(i);
          break;
        default:
          break;
        }
      }
    }
  }

  /**
   * Rethrows the given throwable unchanged without declaring it.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // T is inferred as RuntimeException at the call site, so JSONException needs no throws clause.
    throw (T) thrown;
  }

}
