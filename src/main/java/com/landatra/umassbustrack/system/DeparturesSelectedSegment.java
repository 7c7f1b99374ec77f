/*
 * Lists the four departure filters, each printing its own name, and maps a name back to its
 * constant.
 */
package com.landatra.umassbustrack.system;

public enum DeparturesSelectedSegment
{
    All {
        public String toString()
        {
            return "All";
        }
    },
    UMass {
        public String toString()
        {
            return "UMass";
        }
    },
    Closest {
        public String toString()
        {
            return "Closest";
        }
    },
    Favorites {
        public String toString()
        {
            return "Favorites";
        }
    };

    public static DeparturesSelectedSegment stringToDeparturesSelectedSegment(String enumString)
    {
        // A null or unmatched string falls back to All. Matching is case-sensitive, so "umass"
        // also gives All.
        DeparturesSelectedSegment foundSegment = All;

       for(DeparturesSelectedSegment enumElement : DeparturesSelectedSegment.values())
       {
           if(enumElement.toString().equals(enumString))
               foundSegment = enumElement;
       }

       return foundSegment;
    }
};
