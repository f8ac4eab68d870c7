// The full-text index that PeopleTools.findPersonLocation queries.
CREATE FULLTEXT INDEX person_name_ft IF NOT EXISTS FOR (p:Person) ON EACH [p.name];
