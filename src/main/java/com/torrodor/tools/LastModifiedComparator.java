/*
 * Orders File objects by last-modified time, oldest first, for sorting lists of files. Both
 * arguments must be File instances or the casts throw ClassCastException.
 */
package com.torrodor.tools;

import java.io.File;
import java.util.Comparator;

final class LastModifiedComparator
    implements Comparator
{

    final FileManagment fileManagment;
	LastModifiedComparator(FileManagment fileManagment) {
		this.fileManagment = fileManagment;
	}

    @Override
    public final int compare(Object obj, Object obj1)
    {
        File file = (File)obj;
        File file1 = (File)obj1;
        // A missing file reports 0 here, so it sorts before existing files.
        Long long1 = Long.valueOf(file.lastModified());
        Long long2 = Long.valueOf(file1.lastModified());
        return long1.compareTo(long2);
    }
}
