CREATE TABLE IF NOT EXISTS t_sca_halfprdstructure (fid BIGINT PRIMARY KEY, fcalckeycolid BIGINT);
CREATE TABLE IF NOT EXISTS t_sca_halfprdstructentry (fentryid BIGINT PRIMARY KEY, fsubcalckeycolid BIGINT);
