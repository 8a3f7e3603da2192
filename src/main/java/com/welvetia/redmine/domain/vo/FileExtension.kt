/*
 * File extensions that can be looked up by the end of a file name.
 */
package com.welvetia.redmine.domain.vo

enum class FileExtension(val extension: String) {
   CSV(".csv"),
   PDF(".pdf");

   override fun toString(): String {
      return extension
   }

   companion object {
      /**
       * The match is case-sensitive, and a name ending in neither, such as "a.txt", yields CSV.
       */
      fun forFile(filename: String): FileExtension {
         FileExtension.values().forEach {
            if (filename.endsWith(it.extension))
               return it
         }

         return CSV
      }
   }
}
