-- The knowledge base: schema, then data. The build runs this script into an encrypted H2 file.
-- Lists are comma-separated; pairs are name=value.
DROP ALL OBJECTS;

-- Api key: language:library:qualified name. Grouping: asset type, role, lifecycle stage, the asset
-- types a finding can attach to, whether it ends an operation group; FIPS coverage of the function.
CREATE TABLE crypto_function (
    api_key VARCHAR(200) PRIMARY KEY,
    name VARCHAR(200) NOT NULL,
    library VARCHAR(50) NOT NULL,
    language VARCHAR(20) NOT NULL,
    asset_type VARCHAR(50) NOT NULL,
    group_role VARCHAR(30) NOT NULL,
    lifecycle_stage VARCHAR(20) NOT NULL,
    attachable_asset_types VARCHAR(200) NOT NULL,
    ends_group BOOLEAN NOT NULL,
    fips_covered BOOLEAN NOT NULL);

-- A semgrep rule's own id bound to a function. parameter_metavariables: parameter=$METAVARIABLE;
-- context_relations: $METAVARIABLE=slot (result, receiver or argument) naming the object worked on.
CREATE TABLE opengrep_rule_binding (
    rule_id VARCHAR(100) PRIMARY KEY,
    api_key VARCHAR(200) NOT NULL REFERENCES crypto_function (api_key),
    finding_kind VARCHAR(30) DEFAULT 'CRYPTO_OPERATION' NOT NULL,
    operation VARCHAR(30) NOT NULL,
    crypto_construct VARCHAR(30) DEFAULT 'NONE' NOT NULL,
    fips_operation VARCHAR(20) NOT NULL,
    algorithm_hint VARCHAR(50),
    display_signature VARCHAR(200) NOT NULL,
    arity INT NOT NULL,
    parameter_metavariables VARCHAR(200) NOT NULL,
    context_relations VARCHAR(200) NOT NULL);

CREATE TABLE crypto_function_parameter_definition (
    api_key VARCHAR(200) NOT NULL REFERENCES crypto_function (api_key),
    name VARCHAR(30) NOT NULL,
    required BOOLEAN NOT NULL,
    PRIMARY KEY (api_key, name));

CREATE TABLE crypto_function_parameter_default (
    api_key VARCHAR(200) NOT NULL,
    name VARCHAR(30) NOT NULL,
    default_value VARCHAR(100) NOT NULL,
    PRIMARY KEY (api_key, name),
    FOREIGN KEY (api_key, name) REFERENCES crypto_function_parameter_definition (api_key, name));

-- The object a language's findings of one asset type work on; a context metavariable names a
-- native context (e.g. an OpenSSL EVP context) that groups every call made on it.
CREATE TABLE context_rule (
    language VARCHAR(20) NOT NULL,
    asset_type VARCHAR(50) NOT NULL,
    object_type VARCHAR(200) NOT NULL,
    object_scope VARCHAR(30) NOT NULL,
    context_metavariable VARCHAR(30),
    PRIMARY KEY (language, asset_type));

CREATE TABLE algorithm (
    name VARCHAR(50) PRIMARY KEY,
    aliases VARCHAR(300) NOT NULL,
    category VARCHAR(20) NOT NULL,
    quantum_risk VARCHAR(20) NOT NULL,
    quantum_impact VARCHAR(300) NOT NULL,
    pqc_alternatives VARCHAR(200) NOT NULL,
    fips_approved BOOLEAN NOT NULL);

CREATE TABLE cwe (
    cwe_id VARCHAR(20) PRIMARY KEY,
    name VARCHAR(200) NOT NULL,
    remediation VARCHAR(500));

-- One row. minimum_key_sizes: ALGORITHM=bits.
CREATE TABLE fips_source_assessment_metadata (
    assessment_name VARCHAR(100) NOT NULL,
    standard VARCHAR(50) NOT NULL,
    disclaimer VARCHAR(300) NOT NULL,
    covered_languages VARCHAR(200) NOT NULL,
    covered_operations VARCHAR(200) NOT NULL,
    minimum_key_sizes VARCHAR(200) NOT NULL,
    approved_modes VARCHAR(200) NOT NULL,
    disallowed_paddings VARCHAR(200) NOT NULL,
    disallowed_random_sources VARCHAR(200) NOT NULL,
    minimum_iteration_count INT NOT NULL);

-- Data
INSERT INTO crypto_function VALUES
    ('java:jca:javax.crypto.Cipher.getInstance', 'javax.crypto.Cipher.getInstance', 'jca', 'java', 'CIPHER', 'ROOT', 'CREATE', 'CIPHER', FALSE, TRUE),
    ('java:jca:javax.crypto.Cipher.init', 'javax.crypto.Cipher.init', 'jca', 'java', 'CIPHER', 'MEMBER', 'CONFIGURE', 'CIPHER', FALSE, TRUE),
    ('java:jca:javax.crypto.Cipher.doFinal', 'javax.crypto.Cipher.doFinal', 'jca', 'java', 'CIPHER', 'MEMBER', 'USE', 'CIPHER', TRUE, TRUE),
    ('java:jca:javax.crypto.spec.SecretKeySpec.<init>', 'javax.crypto.spec.SecretKeySpec.<init>', 'jca', 'java', 'SECRET_KEY', 'KEY_MATERIAL', 'CREATE', 'CIPHER', FALSE, FALSE),
    ('java:jca:java.security.MessageDigest.getInstance', 'java.security.MessageDigest.getInstance', 'jca', 'java', 'DIGEST', 'ROOT', 'CREATE', 'DIGEST', FALSE, TRUE),
    ('python:hashlib:hashlib.md5', 'hashlib.md5', 'hashlib', 'python', 'DIGEST', 'ROOT', 'CREATE', 'DIGEST', FALSE, TRUE),
    ('python:hashlib:hashlib.hash.update', 'hashlib.hash.update', 'hashlib', 'python', 'DIGEST', 'MEMBER', 'USE', 'DIGEST', FALSE, TRUE),
    ('python:hashlib:hashlib.hash.hexdigest', 'hashlib.hash.hexdigest', 'hashlib', 'python', 'DIGEST', 'MEMBER', 'USE', 'DIGEST', TRUE, TRUE),
    ('python:cryptography:cryptography.hazmat.primitives.ciphers.algorithms.AES', 'cryptography.hazmat.primitives.ciphers.algorithms.AES', 'cryptography', 'python', 'CIPHER', 'ROOT', 'CREATE', 'CIPHER', FALSE, TRUE),
    ('go:crypto:crypto/md5.Sum', 'crypto/md5.Sum', 'crypto', 'go', 'DIGEST', 'ROOT', 'USE', 'DIGEST', TRUE, TRUE),
    ('go:crypto:crypto/aes.NewCipher', 'crypto/aes.NewCipher', 'crypto', 'go', 'CIPHER', 'ROOT', 'CREATE', 'CIPHER', FALSE, TRUE),
    ('go:crypto:crypto/cipher.Block.Encrypt', 'crypto/cipher.Block.Encrypt', 'crypto', 'go', 'CIPHER', 'MEMBER', 'USE', 'CIPHER', TRUE, TRUE),
    ('c:openssl:MD5', 'MD5', 'openssl', 'c', 'DIGEST', 'ROOT', 'USE', 'DIGEST', TRUE, TRUE),
    ('c:openssl:EVP_CIPHER_CTX_new', 'EVP_CIPHER_CTX_new', 'openssl', 'c', 'CIPHER_CONTEXT', 'ROOT', 'CREATE', 'CIPHER_CONTEXT', FALSE, TRUE),
    ('c:openssl:EVP_EncryptInit_ex', 'EVP_EncryptInit_ex', 'openssl', 'c', 'CIPHER_CONTEXT', 'MEMBER', 'CONFIGURE', 'CIPHER_CONTEXT', FALSE, TRUE),
    ('c:openssl:EVP_EncryptFinal_ex', 'EVP_EncryptFinal_ex', 'openssl', 'c', 'CIPHER_CONTEXT', 'MEMBER', 'USE', 'CIPHER_CONTEXT', TRUE, TRUE),
    ('cpp:openssl:MD5', 'MD5', 'openssl', 'cpp', 'DIGEST', 'ROOT', 'USE', 'DIGEST', TRUE, TRUE),
    ('cpp:openssl:EVP_CIPHER_CTX_new', 'EVP_CIPHER_CTX_new', 'openssl', 'cpp', 'CIPHER_CONTEXT', 'ROOT', 'CREATE', 'CIPHER_CONTEXT', FALSE, TRUE),
    ('cpp:openssl:EVP_EncryptInit_ex', 'EVP_EncryptInit_ex', 'openssl', 'cpp', 'CIPHER_CONTEXT', 'MEMBER', 'CONFIGURE', 'CIPHER_CONTEXT', FALSE, TRUE),
    ('cpp:openssl:EVP_EncryptFinal_ex', 'EVP_EncryptFinal_ex', 'openssl', 'cpp', 'CIPHER_CONTEXT', 'MEMBER', 'USE', 'CIPHER_CONTEXT', TRUE, TRUE),
    ('csharp:cryptography:System.Security.Cryptography.Aes.Create', 'System.Security.Cryptography.Aes.Create', 'cryptography', 'csharp', 'CIPHER', 'ROOT', 'CREATE', 'CIPHER', FALSE, TRUE),
    ('csharp:cryptography:System.Security.Cryptography.SymmetricAlgorithm.Key', 'System.Security.Cryptography.SymmetricAlgorithm.Key', 'cryptography', 'csharp', 'CIPHER', 'MEMBER', 'CONFIGURE', 'CIPHER', FALSE, TRUE),
    ('csharp:cryptography:System.Security.Cryptography.SymmetricAlgorithm.CreateEncryptor', 'System.Security.Cryptography.SymmetricAlgorithm.CreateEncryptor', 'cryptography', 'csharp', 'CIPHER', 'MEMBER', 'USE', 'CIPHER', TRUE, TRUE),
    ('csharp:cryptography:System.Security.Cryptography.SymmetricAlgorithm.EncryptCbc', 'System.Security.Cryptography.SymmetricAlgorithm.EncryptCbc', 'cryptography', 'csharp', 'CIPHER', 'MEMBER', 'USE', 'CIPHER', TRUE, TRUE),
    ('csharp:cryptography:System.Security.Cryptography.MD5.Create', 'System.Security.Cryptography.MD5.Create', 'cryptography', 'csharp', 'DIGEST', 'ROOT', 'CREATE', 'DIGEST', FALSE, TRUE),
    ('javascript:crypto:crypto.createHash', 'crypto.createHash', 'crypto', 'javascript', 'DIGEST', 'ROOT', 'CREATE', 'DIGEST', FALSE, TRUE),
    ('javascript:crypto:crypto.createCipheriv', 'crypto.createCipheriv', 'crypto', 'javascript', 'CIPHER', 'ROOT', 'CREATE', 'CIPHER', FALSE, TRUE),
    ('javascript:crypto:crypto.Cipher.final', 'crypto.Cipher.final', 'crypto', 'javascript', 'CIPHER', 'MEMBER', 'USE', 'CIPHER', TRUE, TRUE),
    ('typescript:crypto:crypto.createHash', 'crypto.createHash', 'crypto', 'typescript', 'DIGEST', 'ROOT', 'CREATE', 'DIGEST', FALSE, TRUE),
    ('typescript:crypto:crypto.createCipheriv', 'crypto.createCipheriv', 'crypto', 'typescript', 'CIPHER', 'ROOT', 'CREATE', 'CIPHER', FALSE, TRUE),
    ('typescript:crypto:crypto.Cipher.final', 'crypto.Cipher.final', 'crypto', 'typescript', 'CIPHER', 'MEMBER', 'USE', 'CIPHER', TRUE, TRUE),
    ('rust:md5:md5::compute', 'md5::compute', 'md5', 'rust', 'DIGEST', 'ROOT', 'USE', 'DIGEST', TRUE, TRUE),
    ('rust:aes:aes::Aes128::new', 'aes::Aes128::new', 'aes', 'rust', 'CIPHER', 'ROOT', 'CREATE', 'CIPHER', FALSE, TRUE),
    ('rust:aes:aes::cipher::BlockEncrypt::encrypt_block', 'aes::cipher::BlockEncrypt::encrypt_block', 'aes', 'rust', 'CIPHER', 'MEMBER', 'USE', 'CIPHER', TRUE, TRUE);

INSERT INTO opengrep_rule_binding (rule_id, api_key, operation, fips_operation, algorithm_hint, display_signature, arity,
        parameter_metavariables, context_relations) VALUES
    ('java-cipher-getinstance', 'java:jca:javax.crypto.Cipher.getInstance', 'SYMMETRIC_ENCRYPTION', 'ENCRYPT', NULL, 'Cipher.getInstance(String transformation)', 1, 'transformation=$T', '$C=result'),
    ('java-cipher-init', 'java:jca:javax.crypto.Cipher.init', 'SYMMETRIC_ENCRYPTION', 'ENCRYPT', NULL, 'Cipher.init(int opmode, Key key)', 2, 'key=$KEY', '$C=receiver'),
    ('java-cipher-dofinal', 'java:jca:javax.crypto.Cipher.doFinal', 'SYMMETRIC_ENCRYPTION', 'ENCRYPT', NULL, 'Cipher.doFinal(byte[] input)', 1, '', '$C=receiver'),
    ('java-secretkeyspec', 'java:jca:javax.crypto.spec.SecretKeySpec.<init>', 'SYMMETRIC_ENCRYPTION', 'UNKNOWN', NULL, 'new SecretKeySpec(byte[] key, String algorithm)', 2, 'algorithm=$ALG,key=$KEY', ''),
    ('java-messagedigest-getinstance', 'java:jca:java.security.MessageDigest.getInstance', 'HASHING', 'HASH', NULL, 'MessageDigest.getInstance(String algorithm)', 1, 'algorithm=$ALG', ''),
    ('python-hashlib-md5', 'python:hashlib:hashlib.md5', 'HASHING', 'HASH', 'MD5', 'hashlib.md5(data=b'''')', 1, '', '$H=result'),
    ('python-hash-update', 'python:hashlib:hashlib.hash.update', 'HASHING', 'HASH', NULL, 'hash.update(data)', 1, 'data=$DATA', '$H=receiver'),
    ('python-hash-digest', 'python:hashlib:hashlib.hash.hexdigest', 'HASHING', 'HASH', NULL, 'hash.hexdigest()', 0, '', '$H=receiver'),
    ('python-cryptography-aes', 'python:cryptography:cryptography.hazmat.primitives.ciphers.algorithms.AES', 'SYMMETRIC_ENCRYPTION', 'ENCRYPT', 'AES', 'algorithms.AES(key)', 1, 'key=$KEY', ''),
    ('go-md5-sum', 'go:crypto:crypto/md5.Sum', 'HASHING', 'HASH', 'MD5', 'md5.Sum(data []byte) [16]byte', 1, 'data=$DATA', ''),
    ('go-aes-newcipher', 'go:crypto:crypto/aes.NewCipher', 'SYMMETRIC_ENCRYPTION', 'ENCRYPT', 'AES', 'aes.NewCipher(key []byte) (cipher.Block, error)', 1, 'key=$KEY', '$B=result'),
    ('go-block-encrypt', 'go:crypto:crypto/cipher.Block.Encrypt', 'SYMMETRIC_ENCRYPTION', 'ENCRYPT', NULL, 'cipher.Block.Encrypt(dst, src []byte)', 2, 'data=$SRC', '$B=receiver'),
    ('c-openssl-md5', 'c:openssl:MD5', 'HASHING', 'HASH', 'MD5', 'MD5(const unsigned char *d, size_t n, unsigned char *md)', 3, 'data=$DATA', ''),
    ('c-evp-cipher-ctx-new', 'c:openssl:EVP_CIPHER_CTX_new', 'SYMMETRIC_ENCRYPTION', 'ENCRYPT', NULL, 'EVP_CIPHER_CTX *EVP_CIPHER_CTX_new(void)', 0, '', '$CTX=result'),
    ('c-evp-encrypt-init', 'c:openssl:EVP_EncryptInit_ex', 'SYMMETRIC_ENCRYPTION', 'ENCRYPT', NULL, 'EVP_EncryptInit_ex(ctx, type, impl, key, iv)', 5, 'algorithm=$CIPHER,key=$KEY', '$CTX=argument'),
    ('c-evp-encrypt-final', 'c:openssl:EVP_EncryptFinal_ex', 'SYMMETRIC_ENCRYPTION', 'ENCRYPT', NULL, 'EVP_EncryptFinal_ex(ctx, out, outl)', 3, '', '$CTX=argument'),
    ('cpp-openssl-md5', 'cpp:openssl:MD5', 'HASHING', 'HASH', 'MD5', 'MD5(const unsigned char *d, size_t n, unsigned char *md)', 3, 'data=$DATA', ''),
    ('cpp-evp-cipher-ctx-new', 'cpp:openssl:EVP_CIPHER_CTX_new', 'SYMMETRIC_ENCRYPTION', 'ENCRYPT', NULL, 'EVP_CIPHER_CTX *EVP_CIPHER_CTX_new(void)', 0, '', '$CTX=result'),
    ('cpp-evp-encrypt-init', 'cpp:openssl:EVP_EncryptInit_ex', 'SYMMETRIC_ENCRYPTION', 'ENCRYPT', NULL, 'EVP_EncryptInit_ex(ctx, type, impl, key, iv)', 5, 'algorithm=$CIPHER,key=$KEY', '$CTX=argument'),
    ('cpp-evp-encrypt-final', 'cpp:openssl:EVP_EncryptFinal_ex', 'SYMMETRIC_ENCRYPTION', 'ENCRYPT', NULL, 'EVP_EncryptFinal_ex(ctx, out, outl)', 3, '', '$CTX=argument'),
    ('csharp-aes-create', 'csharp:cryptography:System.Security.Cryptography.Aes.Create', 'SYMMETRIC_ENCRYPTION', 'ENCRYPT', 'AES', 'Aes.Create()', 0, '', '$A=result'),
    ('csharp-symmetric-key', 'csharp:cryptography:System.Security.Cryptography.SymmetricAlgorithm.Key', 'SYMMETRIC_ENCRYPTION', 'ENCRYPT', NULL, 'SymmetricAlgorithm.Key { set; }', 1, 'key=$KEY', '$A=receiver'),
    ('csharp-create-encryptor', 'csharp:cryptography:System.Security.Cryptography.SymmetricAlgorithm.CreateEncryptor', 'SYMMETRIC_ENCRYPTION', 'ENCRYPT', NULL, 'SymmetricAlgorithm.CreateEncryptor()', 0, '', '$A=receiver'),
    ('csharp-encrypt-cbc', 'csharp:cryptography:System.Security.Cryptography.SymmetricAlgorithm.EncryptCbc', 'SYMMETRIC_ENCRYPTION', 'ENCRYPT', NULL, 'SymmetricAlgorithm.EncryptCbc(byte[] plaintext, byte[] iv)', 2, 'data=$DATA', '$A=receiver'),
    ('csharp-md5-create', 'csharp:cryptography:System.Security.Cryptography.MD5.Create', 'HASHING', 'HASH', 'MD5', 'MD5.Create()', 0, '', ''),
    ('js-crypto-createhash', 'javascript:crypto:crypto.createHash', 'HASHING', 'HASH', NULL, 'crypto.createHash(algorithm)', 1, 'algorithm=$ALG', ''),
    ('js-crypto-createcipheriv', 'javascript:crypto:crypto.createCipheriv', 'SYMMETRIC_ENCRYPTION', 'ENCRYPT', NULL, 'crypto.createCipheriv(algorithm, key, iv)', 3, 'algorithm=$ALG,key=$KEY', '$C=result'),
    ('js-cipher-final', 'javascript:crypto:crypto.Cipher.final', 'SYMMETRIC_ENCRYPTION', 'ENCRYPT', NULL, 'cipher.final(outputEncoding)', 1, '', '$C=receiver'),
    ('ts-crypto-createhash', 'typescript:crypto:crypto.createHash', 'HASHING', 'HASH', NULL, 'crypto.createHash(algorithm)', 1, 'algorithm=$ALG', ''),
    ('ts-crypto-createcipheriv', 'typescript:crypto:crypto.createCipheriv', 'SYMMETRIC_ENCRYPTION', 'ENCRYPT', NULL, 'crypto.createCipheriv(algorithm, key, iv)', 3, 'algorithm=$ALG,key=$KEY', '$C=result'),
    ('ts-cipher-final', 'typescript:crypto:crypto.Cipher.final', 'SYMMETRIC_ENCRYPTION', 'ENCRYPT', NULL, 'cipher.final(outputEncoding)', 1, '', '$C=receiver'),
    ('rust-md5-compute', 'rust:md5:md5::compute', 'HASHING', 'HASH', 'MD5', 'md5::compute(data)', 1, 'data=$DATA', ''),
    ('rust-aes128-new', 'rust:aes:aes::Aes128::new', 'SYMMETRIC_ENCRYPTION', 'ENCRYPT', 'AES', 'Aes128::new(key)', 1, 'key=$KEY', '$C=result'),
    ('rust-block-encrypt', 'rust:aes:aes::cipher::BlockEncrypt::encrypt_block', 'SYMMETRIC_ENCRYPTION', 'ENCRYPT', NULL, 'BlockEncrypt::encrypt_block(&self, block)', 1, 'data=$BLOCK', '$C=receiver');

INSERT INTO crypto_function_parameter_definition VALUES
    ('java:jca:javax.crypto.Cipher.getInstance', 'transformation', TRUE),
    ('java:jca:javax.crypto.Cipher.init', 'key', TRUE),
    ('java:jca:javax.crypto.spec.SecretKeySpec.<init>', 'key', TRUE),
    ('java:jca:javax.crypto.spec.SecretKeySpec.<init>', 'algorithm', TRUE),
    ('java:jca:java.security.MessageDigest.getInstance', 'algorithm', TRUE),
    ('python:cryptography:cryptography.hazmat.primitives.ciphers.algorithms.AES', 'key', TRUE),
    ('go:crypto:crypto/aes.NewCipher', 'key', TRUE),
    ('c:openssl:EVP_EncryptInit_ex', 'algorithm', TRUE),
    ('c:openssl:EVP_EncryptInit_ex', 'key', TRUE),
    ('cpp:openssl:EVP_EncryptInit_ex', 'algorithm', TRUE),
    ('cpp:openssl:EVP_EncryptInit_ex', 'key', TRUE),
    ('csharp:cryptography:System.Security.Cryptography.Aes.Create', 'keySize', FALSE),
    ('csharp:cryptography:System.Security.Cryptography.Aes.Create', 'mode', FALSE),
    ('csharp:cryptography:System.Security.Cryptography.Aes.Create', 'padding', FALSE),
    ('csharp:cryptography:System.Security.Cryptography.SymmetricAlgorithm.Key', 'key', TRUE),
    ('javascript:crypto:crypto.createHash', 'algorithm', TRUE),
    ('javascript:crypto:crypto.createCipheriv', 'algorithm', TRUE),
    ('javascript:crypto:crypto.createCipheriv', 'key', TRUE),
    ('typescript:crypto:crypto.createHash', 'algorithm', TRUE),
    ('typescript:crypto:crypto.createCipheriv', 'algorithm', TRUE),
    ('typescript:crypto:crypto.createCipheriv', 'key', TRUE),
    ('rust:aes:aes::Aes128::new', 'key', TRUE),
    ('rust:aes:aes::Aes128::new', 'keySize', FALSE);

INSERT INTO crypto_function_parameter_default VALUES
    ('csharp:cryptography:System.Security.Cryptography.Aes.Create', 'keySize', '256'),
    ('csharp:cryptography:System.Security.Cryptography.Aes.Create', 'mode', 'CBC'),
    ('csharp:cryptography:System.Security.Cryptography.Aes.Create', 'padding', 'PKCS7'),
    ('rust:aes:aes::Aes128::new', 'keySize', '128');

INSERT INTO context_rule VALUES
    ('java', 'CIPHER', 'javax.crypto.Cipher', 'local', NULL),
    ('python', 'DIGEST', 'hashlib.hash', 'local', NULL),
    ('go', 'CIPHER', 'cipher.Block', 'local', NULL),
    ('c', 'CIPHER_CONTEXT', 'EVP_CIPHER_CTX', 'local', '$CTX'),
    ('cpp', 'CIPHER_CONTEXT', 'EVP_CIPHER_CTX', 'local', '$CTX'),
    ('csharp', 'CIPHER', 'System.Security.Cryptography.Aes', 'local', NULL),
    ('javascript', 'CIPHER', 'crypto.Cipher', 'local', NULL),
    ('typescript', 'CIPHER', 'crypto.Cipher', 'local', NULL),
    ('rust', 'CIPHER', 'aes::Aes128', 'local', NULL);

INSERT INTO algorithm VALUES
    ('AES', 'RIJNDAEL,AES-128-CBC,AES-256-CBC,AES-128-ECB,AES-128-GCM,AES-256-GCM', 'SYMMETRIC', 'MEDIUM',
        'Grover''s algorithm halves the effective key strength; 256-bit keys keep a safe margin.', 'AES-256', TRUE),
    ('DES', 'DES-CBC,DES-ECB', 'SYMMETRIC', 'HIGH', 'Broken by classical exhaustive search already.', 'AES-256', FALSE),
    ('3DES', 'DESEDE,TRIPLEDES,TDEA,DES-EDE3-CBC', 'SYMMETRIC', 'HIGH',
        'Small block and effective key size; Grover''s algorithm weakens it further.', 'AES-256', FALSE),
    ('RSA', 'RSA-OAEP,RSASSA-PSS', 'ASYMMETRIC', 'CRITICAL',
        'Shor''s algorithm recovers the private key on a large quantum computer.', 'ML-KEM,ML-DSA', TRUE),
    ('ECDSA', 'EC,SHA256WITHECDSA', 'ASYMMETRIC', 'CRITICAL',
        'Shor''s algorithm solves the elliptic-curve discrete logarithm.', 'ML-DSA,SLH-DSA', TRUE),
    ('MD5', 'MD-5', 'HASH', 'HIGH', 'Collisions are practical today, quantum or not.', 'SHA3-256,SHA-256', FALSE),
    ('SHA-1', 'SHA1,SHA', 'HASH', 'HIGH', 'Collisions are practical today, quantum or not.', 'SHA3-256,SHA-256', FALSE),
    ('SHA-256', 'SHA256,SHA2-256', 'HASH', 'LOW', 'Grover''s algorithm gives only a square-root speed-up on preimages.',
        'SHA3-256', TRUE),
    ('HMAC-SHA256', 'HMACSHA256,HMAC_SHA256', 'MAC', 'LOW', 'Keyed hashing keeps its strength against quantum attacks.',
        'HMAC-SHA3-256', TRUE),
    ('ML-KEM', 'KYBER,ML-KEM-768', 'PQC', 'LOW', 'Designed to resist quantum attacks.', '', TRUE);

INSERT INTO cwe VALUES
    ('CWE-321', 'Use of Hard-coded Cryptographic Key',
        'Load keys from a key store, key management service or protected configuration at run time; never embed key bytes in source, and rotate any key that was committed.'),
    ('CWE-326', 'Inadequate Encryption Strength',
        'Use keys of at least 128 bits for AES and 2048 bits for RSA, and plan a move to post-quantum algorithms.'),
    ('CWE-327', 'Use of a Broken or Risky Cryptographic Algorithm',
        'Replace DES, 3DES, RC4 and ECB mode with AES in GCM or CBC with an authenticated construction.'),
    ('CWE-328', 'Use of Weak Hash',
        'Replace MD5 and SHA-1 with SHA-256 or SHA-3 wherever integrity or signatures depend on the hash.'),
    ('CWE-330', 'Use of Insufficiently Random Values',
        'Draw keys, nonces and IVs from a cryptographically secure random generator such as SecureRandom or secrets.'),
    ('CWE-916', 'Use of Password Hash With Insufficient Computational Effort',
        'Hash passwords with Argon2, scrypt, bcrypt or PBKDF2 with a high iteration count and a unique salt.');

INSERT INTO fips_source_assessment_metadata VALUES
    ('FIPS 140-3 source-level review', 'FIPS 140-3',
        'A review of cryptographic API use in source code; it does not validate a cryptographic module.',
        'java,python,go,c,cpp,csharp,javascript,typescript,rust', 'ENCRYPT,DECRYPT,SIGN,VERIFY,KEY_GENERATE,HASH,MAC',
        'AES=128,RSA=2048,ECDSA=224,HMAC-SHA256=112', 'CBC,CCM,CFB,CTR,GCM,OFB,XTS', 'PKCS1PADDING',
        'JAVA.UTIL.RANDOM,MATH.RANDOM,RANDOM.RANDOM,MATH/RAND,RAND', 1000);
