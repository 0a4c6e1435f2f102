-- Tables read and updated by PmmProdPoolByProdAuditUpgradeService's SQL (route "pur"), with only the columns it names.
-- Statuses are CHAR(1) defaulting to ' ', so an unset status matches both ' ' and '' in its IN list.
CREATE TABLE t_mal_prodenter (
    fid BIGINT NOT NULL PRIMARY KEY,
    fbillstatus CHAR(1) DEFAULT ' ' NOT NULL,
    fcfmstatus CHAR(1) DEFAULT ' ' NOT NULL,
    fbiztype CHAR(1) DEFAULT ' ' NOT NULL
);
CREATE TABLE t_mal_prodenterentry (
    fid BIGINT NOT NULL,
    fgoodsid BIGINT DEFAULT 0 NOT NULL,
    fprotocolentryid BIGINT DEFAULT 0 NOT NULL
);
CREATE TABLE t_mal_protocolprodpool (
    fid BIGINT NOT NULL PRIMARY KEY,
    fgoodsid BIGINT DEFAULT 0 NOT NULL,
    fprotocolentryid BIGINT DEFAULT 0 NOT NULL,
    fmallstatus CHAR(1) DEFAULT ' ' NOT NULL
);
