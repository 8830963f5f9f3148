package brabenix.globalRoutines;

import java.io.File;
import java.io.FileFilter;

///
/// Class to allow single stage checking of required file type
///
class FileNameFilter implements FileFilter {

    private final String [] extensions;
    private final boolean ignoreDirs;

    public FileNameFilter(String [] extensions, boolean ignoreDirs){
        this.extensions=extensions;
        this.ignoreDirs = ignoreDirs;
    }
    @Override
    public boolean accept(File pathName){
        // always ignore hidden files and directories
        if ( pathName.isHidden() ) { return false; }
        // accept directories unless they are to be ignored
        if ( pathName.isDirectory() && !ignoreDirs ) { return true; }
        if ( extensions != null ){
            for (String extension : extensions) {
                // compare in uppercase so the case of the extension does not matter
                if ( pathName.getName().toUpperCase().endsWith( extension.toUpperCase() ) ) { return true; }
            }
        }
        return false;
    }
}
