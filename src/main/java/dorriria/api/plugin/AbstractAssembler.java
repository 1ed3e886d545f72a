package dorriria.api.plugin;

import dorriria.api.IAssemblerArgument;

import java.io.File;
import java.util.Collection;

/** The base of assembler plug-ins. */
public abstract class AbstractAssembler {

    /** @return the assembled artifacts */
    public abstract Collection<File> assemble(IAssemblerArgument argument) throws BuildPluginException;

    public IPropertyMap newPropertyMap() {
        return new PropertyMap();
    }
}
